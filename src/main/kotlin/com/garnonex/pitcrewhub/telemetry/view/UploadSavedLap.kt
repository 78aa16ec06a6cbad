/*
 * Uploads one saved lap to the cloud telemetry service, first running a browser login when no
 * session token is stored. It reads the lap's raw telemetry file from disk and Base64-encodes it,
 * then derives a numeric track id, an upload UUID, trimmed share text, two floats from the first
 * packet and a patch version, and passes all of it to CloudTelemetryApiClient.uploadLap. On
 * success, or when the server reports a duplicate lap, it writes the UUID and share metadata back
 * through the local DAOs and calls refreshData so the Compose state lists reload. isUploading is
 * raised around the login step and again around the upload, and each handled outcome shown here
 * clears it.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.garnonex.pitcrewhub.StorageStats
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceDao
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.data.SavedStintDao
import com.garnonex.pitcrewhub.data.SavedStintEntity
import com.garnonex.pitcrewhub.discordAuthUrl
import com.garnonex.pitcrewhub.generateSecureOAuthState
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.pollAuthStatus
import com.garnonex.pitcrewhub.readSessionToken
import com.garnonex.pitcrewhub.readTelemetryData
import com.garnonex.pitcrewhub.saveSession
import com.garnonex.pitcrewhub.saveState
import com.garnonex.pitcrewhub.telemetry.api.AuthenticationRequiredException
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.DuplicateLapException
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.model.GtPatchHistoryManager
import com.garnonex.pitcrewhub.telemetry.protocol.readFloatLe
import com.garnonex.pitcrewhub.util.UuidV7
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalEncodingApi::class)
suspend fun uploadSavedLap(
    uriHandler: UriHandler,
    targetLap: SavedLapEntity,
    isUploading: MutableState<Boolean>,
    uploadError: MutableState<String?>,
    shareCommentText: MutableState<String>,
    shareVideoUrlText: MutableState<String>,
    selectedTireCode: MutableState<String?>,
    lapDao: SavedLapDao,
    stintDao: SavedStintDao,
    coroutineScope: CoroutineScope,
    raceDao: SavedRaceDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    uniqueTracks: MutableState<List<String>>,
    uniqueCars: MutableState<List<String>>,
    storageStats: MutableState<StorageStats>,
    persistentStints: MutableState<List<SavedStintEntity>>,
    savedRaces: MutableState<List<SavedRaceEntity>>,
    uploadedLapId: MutableState<String?>
) {
    // A missing token starts the login flow below, while a stored token skips it.
    var token = readSessionToken()
    if (token == null) {
        isUploading.value = true
        try {
            // The same generated state is persisted, built into the login URL and polled with,
            // which ties all three steps to one login attempt.
            val oauthState = generateSecureOAuthState()
            saveState(oauthState)

            val loginUrl = discordAuthUrl(oauthState)
            uriHandler.openUri(loginUrl)

            val authResult = pollAuthStatus(oauthState, 60)
            // A result is saved and used only if it carries a session token; otherwise token stays
            // null and the check below reports the error.
            if (authResult != null && authResult.sessionToken != null) {
                saveSession(authResult.sessionToken, authResult.username ?: "User", authResult.avatarUrl ?: "", authResult.globalName, authResult.discordId)
                token = authResult.sessionToken
            }
        } finally {
            // The finally block clears the flag even if opening the URL or polling throws, but the
            // exception still propagates to the caller.
            isUploading.value = false
        }
    }

    // This covers a failed or unanswered login: the error message is set and no upload is
    // attempted.
    if (token == null) {
        uploadError.value = "Failed to upload lap. Are you logged in with Discord?"
        return
    }

    isUploading.value = true
    // From here the flag stays raised until one of the outcome branches below clears it.
    val file = readTelemetryData(targetLap.filePath)
    // A null or zero-length file ends the upload early with the flag cleared, because there is
    // nothing to encode.
    if (file == null || file.isEmpty()) {
        uploadError.value = "Failed to read lap data file from disk."
        isUploading.value = false
        return
    }
    val base64Data = Base64.encode(file)

    // The track is looked up by its long name and its id is parsed as hexadecimal, so id "1A"
    // gives 26. If no track matches or the id is not valid hex, the name's String.hashCode is used
    // instead, and that value can be negative.
    val parsedTrackId = GT7TrackRepository.allTracks.find { it.nameLong == targetLap.trackName }?.id?.toIntOrNull(16) ?: targetLap.trackName.hashCode()
    // Reusing an existing sharedUuid sends repeat uploads of the same lap under one id; otherwise
    // a new UUIDv7 is generated.
    val uploadUuid = targetLap.sharedUuid ?: UuidV7.generate()

    // Capture share metadata for the upload
    val cleanedComment = shareCommentText.value.trim().take(250).ifEmpty { null }
    // Text is trimmed before it is truncated, and blank input becomes null. For example, a
    // 300-character comment keeps only its first 250 characters.
    val cleanedVideoUrl = shareVideoUrlText.value.trim().take(512).ifEmpty { null }

    // The fuel level and tank capacity in the first packet (offsets 0x44 and 0x48)
    val dSpeed = if (file.size >= 0x4C) file.readFloatLe(0x44) else null
    val dYaw = if (file.size >= 0x4C) file.readFloatLe(0x48) else null

    // A stored patch version takes priority; otherwise one is resolved from the lap's recorded
    // date.
    val rawPatch = targetLap.patchVersion
        ?: GtPatchHistoryManager.resolvePatchForTimestamp(targetLap.date)

    val uploadResult = CloudTelemetryApiClient.uploadLap(
        trackId = parsedTrackId,
        carId = targetLap.carId,
        lapTimeMs = targetLap.lapTimeMillis.toLong(),
        payload = base64Data,
        trackName = targetLap.trackName,
        carName = targetLap.carName,
        lapNumber = targetLap.lapNumber,
        sharedUuid = uploadUuid,
        isTimeTrial = targetLap.isTimeTrial,
        fuelAmount = dSpeed,
        fuelCapacity = dYaw,
        patchVersion = rawPatch,
        tireType = selectedTireCode.value,
        comment = cleanedComment,
        videoUrl = cleanedVideoUrl
    )

    // The lapId received here is the cloud id, and it is published to uploadedLapId only after the
    // local writes and the refreshData call.
    uploadResult.onSuccess { lapId ->
        lapDao.updateSharedUuid(targetLap.id, uploadUuid)
        // Save the tire/comment metadata to the local DB
        lapDao.updateShareMetadata(targetLap.id, selectedTireCode.value, cleanedComment)
        // Save video URL locally if the lap doesn't already have a YouTube URL
        if (cleanedVideoUrl != null && targetLap.youtubeUrl.isNullOrBlank()) {
            // The lap's existing sync offset is passed through unchanged, so only the URL is
            // replaced.
            lapDao.updateVideoSync(targetLap.id, cleanedVideoUrl, targetLap.videoSyncOffsetMs)
        }

        // The tire is copied to the parent stint only when the lap has a non-blank stint UUID, a
        // tire is selected and the stint row exists.
        val parentStintUuid = targetLap.stintUuid
        if (!parentStintUuid.isNullOrBlank()) {
            val tire = selectedTireCode.value
            if (tire != null) {
                val existingStint = stintDao.getStintById(parentStintUuid)
                // Only overwrite the local stint tire if the local record doesn't already have one
                if (existingStint != null && existingStint.tireType.isNullOrBlank()) {
                    // copy keeps every other stint field and stamps updatedAt with the current
                    // time.
                    stintDao.insertOrUpdateStint(
                        existingStint.copy(tireType = tire, updatedAt = getCurrentTimeMillis())
                    )
                }
            }
        }

        // refreshData receives the coroutine scope and every list state passed to this function,
        // so it can reload the lap, stint and race views.
        refreshData(
            coroutineScope = coroutineScope,
            lapDao = lapDao,
            stintDao = stintDao,
            raceDao = raceDao,
            savedLaps = savedLaps,
            uniqueTracks = uniqueTracks,
            uniqueCars = uniqueCars,
            storageStats = storageStats,
            persistentStints = persistentStints,
            savedRaces = savedRaces
        )

        uploadedLapId.value = lapId
        isUploading.value = false
    }.onFailure { exception ->
        when (exception) {
            is DuplicateLapException -> {
                // For a duplicate, the local row gets the same UUID and share metadata as on
                // success, but the video URL and the stint tire are not updated.
                lapDao.updateSharedUuid(targetLap.id, uploadUuid)
                // Still save the metadata locally so it's not lost
                lapDao.updateShareMetadata(targetLap.id, selectedTireCode.value, cleanedComment)
                refreshData(
                    coroutineScope = coroutineScope,
                    lapDao = lapDao,
                    stintDao = stintDao,
                    raceDao = raceDao,
                    savedLaps = savedLaps,
                    uniqueTracks = uniqueTracks,
                    uniqueCars = uniqueCars,
                    storageStats = storageStats,
                    persistentStints = persistentStints,
                    savedRaces = savedRaces
                )
                // The cloud id comes from the exception itself. If it is blank, uploadedLapId is
                // left unchanged and an error is reported instead.
                if (exception.lapId.isNotBlank()) {
                    uploadedLapId.value = exception.lapId
                } else {
                    uploadError.value = "Lap was already uploaded, but could not determine its cloud ID."
                }
                isUploading.value = false
            }
            is AuthenticationRequiredException -> {
                // The stored token is left in place here; only the message is set.
                uploadError.value = "Discord login expired or invalid. Please re-authenticate."
                isUploading.value = false
            }
            else -> {
                // Any other failure shows its own message, or a generic one when it has none.
                uploadError.value = exception.message ?: "Failed to upload lap."
                isUploading.value = false
            }
        }
    }
}
