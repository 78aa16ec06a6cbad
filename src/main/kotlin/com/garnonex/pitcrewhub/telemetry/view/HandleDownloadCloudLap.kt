/*
 * Downloads a shared lap by id, decodes its Base64 payload into the binary recording and restores
 * it as a local saved lap. The bytes must meet a minimum length; the reader's stride, the record
 * at offset 0 and the computed total distance then supply the car id, track length and pit
 * coordinates, while the cloud metadata fills names, times and patch version. The file is written
 * to storage before the database row is inserted. The caller's state holders get the refreshed
 * list, a success or error message, and a cleared in-progress marker.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.parseIsoDateTimeToEpochMillis
import com.garnonex.pitcrewhub.saveTelemetryData
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.DownloadResult
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.telemetry.model.GtPatchHistoryManager
import com.garnonex.pitcrewhub.telemetry.protocol.GT7LapBinaryReader
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.io.encoding.Base64

@OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)
suspend fun handleDownloadCloudLap(
    lap: TelemetryLapDto,
    lapDao: SavedLapDao,
    savedLaps: MutableState<List<SavedLapEntity>>,
    sharedLapsSuccessMsg: MutableState<String?>,
    sharedLapsError: MutableState<String?>,
    isDownloadingCloudLap: MutableState<String?>
) {
    try {
        // Every outcome sets either the success message or an error message. The outer catch turns
        // a thrown exception from download, decoding, file or database work into the same
        // "Download failed" text.
        when (val downloadResult = CloudTelemetryApiClient.downloadLap(lap.id)) {
            is DownloadResult.Success -> {
                // Malformed Base64 makes decode throw, so it reaches the catch below rather than
                // the corrupted-data branch.
                val fileBytes = Base64.decode(downloadResult.payload)
                // Anything shorter than this cannot hold a usable lap recording
                if (fileBytes.size >= 0x128) {
                    val stride = GT7LapBinaryReader.resolvePacketStride(fileBytes)
                    // Only the record at offset 0 is parsed; its car id, position and velocity
                    // become the car and pitstop fields below.
                    val parsedData = GTData.parse(fileBytes, 0, stride)
                    val trackDist = GT7LapBinaryReader.calculateTotalDistance(fileBytes)

                    val backupFileName = "shared_lap_" + getCurrentTimeMillis() + ".gt7"
                    // The name carries the current time in milliseconds, so fetching the same lap
                    // twice writes a second file rather than overwriting the first.
                    val savedFilePath = saveTelemetryData(backupFileName, fileBytes)

                    val localCarInfo = getAppDatabase().carInfoDao().getCarById(parsedData.carId)
                    // The cloud name wins, then the local car table, then a fallback. For example,
                    // with no names and car id 1234 the result is "Car ID: 1234".
                    val carNameFinal = lap.carName ?: localCarInfo?.name ?: ("Car ID: ${parsedData.carId}")
                    val dateMillis = parseIsoDateTimeToEpochMillis(lap.createdAt)
                    // With no cloud track name, a distance of 5807.9 truncates to "Track ~5807m".
                    val trackNameFinal = lap.trackName ?: ("Track ~" + trackDist.toInt() + "m")
                    val uploaderNameFinal = lap.uploaderGlobalName ?: lap.uploaderDiscordId
                    val lapTimeMs = lap.lapTimeMs.toInt()

                    val localEntity = SavedLapEntity(
                        date = dateMillis,
                        carId = parsedData.carId,
                        carName = carNameFinal,
                        trackLengthMeters = trackDist,
                        trackName = trackNameFinal,
                        lapTimeMillis = lapTimeMs,
                        bestLapTimeMillis = lapTimeMs,
                        filePath = savedFilePath,
                        fileSize = fileBytes.size.toLong(),
                        pitstopX = parsedData.positionX,
                        pitstopZ = parsedData.positionZ,
                        pitstopVelocityX = parsedData.velocityX,
                        pitstopVelocityZ = parsedData.velocityZ,
                        uploaderName = uploaderNameFinal,
                        lapNumber = lap.lapNumber ?: 0,
                        isTimeTrial = lap.isTimeTrial ?: false,
                        sharedUuid = lap.sharedUuid,
                        patchVersion = lap.patchVersion ?: GtPatchHistoryManager.resolvePatchForTimestamp(dateMillis),
                        youtubeUrl = lap.videoUrl,
                        tireType = lap.tireType,
                        shareComment = lap.comment
                    )
                    lapDao.insertLap(localEntity)
                    // The whole list is re-read from the DAO instead of appending the entity, so
                    // the state matches what storage returns.
                    savedLaps.value = lapDao.getAllLaps()
                    sharedLapsSuccessMsg.value = "Lap for " + carNameFinal + " on " + trackNameFinal + " downloaded and restored locally!"
                } else {
                    sharedLapsError.value = "Downloaded lap data is corrupted or incomplete."
                }
            }
            is DownloadResult.Error -> {
                sharedLapsError.value = "Download failed: " + downloadResult.message
            }
            is DownloadResult.LapNotAvailable -> {
                sharedLapsError.value = "Lap is no longer available on cloud server."
            }
        }
    } catch (e: Exception) {
        sharedLapsError.value = "Download failed: " + e.message
    } finally {
        // This runs after success, error and exception alike, so the in-progress marker is never
        // left set.
        isDownloadingCloudLap.value = null
    }
}
