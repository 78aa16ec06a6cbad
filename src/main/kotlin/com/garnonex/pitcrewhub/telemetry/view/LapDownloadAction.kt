/*
 * Imports one cloud telemetry lap into local storage when invoked as a click handler. It launches
 * a coroutine that downloads the lap payload and branches on the result type. On success it
 * decodes the Base64 data, reads the first packet, writes the raw bytes to a file and inserts a
 * saved-lap row. Car and track names fall back from the lap's own metadata to database and
 * repository lookups. Outcomes are reported only through the three Compose states passed in, which
 * the UI observes.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.parseIsoDateTimeToEpochMillis
import com.garnonex.pitcrewhub.saveTelemetryData
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.DownloadResult
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.model.GtPatchHistoryManager
import com.garnonex.pitcrewhub.telemetry.protocol.GT7LapBinaryReader
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.io.encoding.Base64
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements a no-argument function, so an instance can be passed directly where a click callback
 * is expected; it holds one lap and writes to the caller's shared states.
 */
class LapDownloadAction(
    private val coroutineScope: CoroutineScope,
    private val lap: TelemetryLapDto,
    private val downloadError: MutableState<String?>,
    private val downloadSuccessMsg: MutableState<String?>,
    private val searchResults: MutableState<List<DisplayableCloudLap>>
) : () -> Unit {
    /**
     * Returns at once and does all work in the launched coroutine, so repeated calls start
     * independent downloads.
     */
    override fun invoke() {
        coroutineScope.launch {
            // Both messages are cleared first, so a stale error or success from an earlier attempt
            // is not shown beside the new outcome.
            downloadError.value = null
            downloadSuccessMsg.value = null
            
            when (val result = CloudTelemetryApiClient.downloadLap(lap.id)) {
                is DownloadResult.LapNotAvailable -> {
                    downloadError.value = "Lap not available"
                    // Drops every search entry with this lap id from the displayed list, so the
                    // unavailable lap disappears from the results.
                    searchResults.value = searchResults.value.filter { it.lap.id != lap.id }
                }
                is DownloadResult.Error -> {
                    downloadError.value = "Download failed: ${result.message}"
                }
                is DownloadResult.Success -> {
                    val base64Data = result.payload
                    
                    try {
                        // Malformed Base64 throws here, and the catch block below reports it as an
                        // import failure.
                        val bytes = Base64.decode(base64Data)
                        // Payloads shorter than 296 bytes are rejected before any packet parsing,
                        // and nothing is saved.
                        if (bytes.size < 296) {
                            downloadError.value = "Failed to parse lap: empty or invalid file data."
                            return@launch
                        }

                        val stride = GT7LapBinaryReader.resolvePacketStride(bytes)
                        // Only the packet at offset zero is parsed; its car id, position, velocity
                        // and yaw describe the lap start for all the lookups below.
                        val firstPacket = GTData.parse(bytes, 0, stride)
                        val computedDistance = GT7LapBinaryReader.calculateTotalDistance(bytes)
                        // Lap time and best-lap time both come from the cloud metadata rather than
                        // from the packets, so a downloaded lap stores the same value in both.
                        val timeMs = lap.lapTimeMs.toInt()
                        val lapTime = timeMs
                        val bestLapTime = timeMs

                        // Save to local device
                        val fileName = "imported_lap_${getCurrentTimeMillis()}.gt7"
                        // The file name uses the current time in milliseconds, so two imports of
                        // the same lap produce separate files and rows.
                        val localPath = saveTelemetryData(fileName, bytes)

                        val carInfo = getAppDatabase().carInfoDao().getCarById(firstPacket.carId)
                        
                        val carNameOverride = when {
                            lap.carName != null -> lap.carName
                            else -> carInfo?.name
                        }
                        
                        val finalCarName = carNameOverride ?: "Car ID: ${firstPacket.carId}"

                        val dao = getAppDatabase().savedLapDao()
                        val startX = firstPacket.positionX
                        val startZ = firstPacket.positionZ
                        val startRotationCosX = firstPacket.velocityX
                        val startRotationCosZ = firstPacket.velocityZ
                        val lapDistanceFlags = computedDistance

                        // Looks for a previously saved lap whose start line lies within 25 units
                        // in X and Z, also passing the start velocity and the computed lap
                        // distance; the result is used only as the third choice for the track
                        // name.
                        val existingTrackName = dao.findTrackNameByStartLine(
                            x = startX,
                            z = startZ,
                            coordTolerance = 25.0f,
                            velX = startRotationCosX,
                            velZ = startRotationCosZ,
                            trackLengthMeters = lapDistanceFlags
                        )

                        val candidates = GT7TrackRepository.findCandidatesByPitstopLine(
                            pitstopX = startX,
                            pitstopY = firstPacket.positionY,
                            pitstopZ = startZ,
                            pitstopYaw = firstPacket.rotationYaw,
                            recordedLengthMeters = lapDistanceFlags
                        )

                        // Several matches: prefer the track whose length is closest to the lap distance
                        val autoDetectedTrackName = when {
                            // For example, candidates of 5800 m and 4600 m with a lap distance of
                            // 5790 m give differences of 10 and 1190, so the first is chosen.
                            candidates.size == 1 -> candidates.first().nameLong
                            candidates.size > 1 -> {
                                candidates.minByOrNull { abs(it.lengthMeters - lapDistanceFlags) }?.nameLong
                            }
                            else -> null
                        }

                        // Track name precedence is the cloud metadata, then the repository match,
                        // then an earlier saved lap, then a label built from the computed
                        // distance; for instance, 5809.7 m becomes "Track ~5809m".
                        var trackName = when {
                            lap.trackName != null -> lap.trackName
                            autoDetectedTrackName != null -> autoDetectedTrackName
                            existingTrackName != null -> existingTrackName
                            else -> "Track ~${computedDistance.toInt()}m"
                        }
                        
                        val parsedCreatedAt = parseIsoDateTimeToEpochMillis(lap.createdAt)
                        // The uploader falls back to the Discord id when no global name is
                        // present, so it is null only if both are.
                        val uploaderGlobalName = lap.uploaderGlobalName ?: lap.uploaderDiscordId
                        val lapNumber = lap.lapNumber ?: 0
                        val isTimeTrial = lap.isTimeTrial ?: false
                        // When the cloud lap has no patch version, one is resolved from its
                        // creation time.
                        val patchVersion = lap.patchVersion ?: GtPatchHistoryManager.resolvePatchForTimestamp(parsedCreatedAt)

                        val lapEntity = SavedLapEntity(
                            date = parsedCreatedAt,
                            carId = firstPacket.carId,
                            carName = finalCarName,
                            trackLengthMeters = computedDistance,
                            trackName = trackName,
                            lapTimeMillis = lapTime,
                            bestLapTimeMillis = bestLapTime,
                            filePath = localPath,
                            fileSize = bytes.size.toLong(),
                            pitstopX = firstPacket.positionX,
                            pitstopZ = firstPacket.positionZ,
                            pitstopVelocityX = firstPacket.velocityX,
                            pitstopVelocityZ = firstPacket.velocityZ,
                            uploaderName = uploaderGlobalName,
                            lapNumber = lapNumber,
                            isTimeTrial = isTimeTrial,
                            patchVersion = patchVersion,
                            youtubeUrl = lap.videoUrl,
                            tireType = lap.tireType,
                            shareComment = lap.comment
                        )

                        // The success message is set only after the row insert returns; any
                        // exception from decoding, saving, lookups or insertion leaves only the
                        // error message.
                        dao.insertLap(lapEntity)
                        downloadSuccessMsg.value = "Lap ${formatLapTime(lapTime)} ($finalCarName) downloaded and imported successfully!"
                    } catch (e: Exception) {
                        downloadError.value = "Failed to import lap: ${e.message}"
                    }
                }
            }
        }
    }
}
