/*
 * Fetches one cloud lap by id, decodes its Base64 payload into 296-byte records parsed by GTData,
 * and imports it into the local lap library. The first record supplies the car id, start position,
 * velocity and yaw. A pass over every record sums the driven distance, which then helps choose a
 * track name. The raw bytes are written to a file before a SavedLapEntity pointing at that path is
 * inserted. Results reach the UI through the passed MutableState holders: an error text, a success
 * text, or removal of the lap from the search results.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.parseIsoDateTimeToEpochMillis
import com.garnonex.pitcrewhub.saveTelemetryData
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.DownloadResult
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.abs
import kotlin.math.sqrt

// ---------------------------------------------------------------------------
// Download a cloud lap and save it to local telemetry library
// ---------------------------------------------------------------------------

@OptIn(ExperimentalEncodingApi::class)
private suspend fun downloadAndImportLap(
    lap: TelemetryLapDto,
    downloadError: MutableState<String?>,
    downloadSuccessMsg: MutableState<String?>,
    searchResults: MutableState<List<DisplayableCloudLap>>
) {
    // Both messages are cleared first, so text from an earlier download never stays visible beside
    // this one's result.
    downloadError.value = null
    downloadSuccessMsg.value = null

    when (val result = CloudTelemetryApiClient.downloadLap(lap.id)) {
        is DownloadResult.Success -> {
            val base64Data = result.payload
            try {
                // Throws exception if the string is malformed Base64
                val bytes = Base64.decode(base64Data)

                // Data shorter than one 296-byte record cannot yield a first record, so the import
                // stops here before anything is saved.
                if (bytes.size < 296) {
                    downloadError.value = "Failed to parse lap: empty or invalid file data."
                    return
                }

                val rawBytes = ByteArray(296)
                bytes.copyInto(rawBytes, destinationOffset = 0, startIndex = 0, endIndex = 296)
                val firstPacket = GTData.parse(rawBytes)

                // Integer division drops a trailing partial record. For 1000 bytes, numPackets is
                // 3 and the last 112 bytes are not parsed, yet the whole array is still saved and
                // counted in fileSize.
                val numPackets = bytes.size / 296
                var totalDistance = 0f
                var lastX = 0f; var lastY = 0f; var lastZ = 0f

                for (i in 0 until numPackets) {
                    val offset = i * 296
                    val pktBytes = ByteArray(296)
                    bytes.copyInto(pktBytes, destinationOffset = 0, startIndex = offset, endIndex = offset + 296)
                    val pkt = GTData.parse(pktBytes)
                    // The first record only seeds lastX/Y/Z; distance is added from the second
                    // record on.
                    if (i > 0) {
                        val dx = pkt.positionX - lastX
                        val dy = pkt.positionY - lastY
                        val dz = pkt.positionZ - lastZ
                        // Adds the straight-line step between consecutive positions, so a move
                        // from (0,0,0) to (3,0,4) adds 5 to totalDistance.
                        totalDistance += sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
                    }
                    lastX = pkt.positionX
                    lastY = pkt.positionY
                    lastZ = pkt.positionZ
                }

                // The size check guarantees numPackets is at least 1, so lastOffset is never
                // negative.
                val lastOffset = (numPackets - 1) * 296
                val lastPktBytes = ByteArray(296)
                bytes.copyInto(lastPktBytes, destinationOffset = 0, startIndex = lastOffset, endIndex = lastOffset + 296)
                val lastPacket = GTData.parse(lastPktBytes)

                val finalLapTimeMs = lap.lapTimeMs.toInt()

                // 1. Save file and get path
                val fileName = "imported_lap_${getCurrentTimeMillis()}.gt7"
                val savedPath = saveTelemetryData(fileName, bytes)

                // 2. Resolve Car Name
                val carDao = getAppDatabase().carInfoDao()
                val carEntity = carDao.getCarById(firstPacket.carId)
                // The cloud-provided name wins, then the name stored for this car id locally, then
                // a label built from the raw id.
                val resolvedCarName = lap.carName ?: carEntity?.name ?: "Car ID: ${firstPacket.carId}"

                // 3. Resolve Track Name
                //    Priority: cloud-provided → existing DB match → distance-tolerant GT7 candidates → fallback
                val savedLapDao = getAppDatabase().savedLapDao()
                // Looks for an earlier saved lap that started within 25.0f of this lap's first X/Z
                // position, also passing the first record's X/Z velocity.
                val existingTrackName = savedLapDao.findTrackNameByStartLine(
                    firstPacket.positionX, firstPacket.positionZ, 25.0f,
                    firstPacket.velocityX, firstPacket.velocityZ
                )
                // Candidate lookup by pit line; several matches are narrowed down by lap distance
                val trackCandidates = GT7TrackRepository.findCandidatesByPitstopLine(
                    firstPacket.positionX, null, firstPacket.positionZ,
                    firstPacket.rotationYaw, totalDistance
                )
                val baseTrackName = when {
                    trackCandidates.size == 1 -> trackCandidates.first().nameLong
                    // With several candidates, the one whose length is closest to the summed
                    // distance is kept. With tracks of 5000 m and 5800 m and a distance of 5100,
                    // the gaps are 100 and 700, so the 5000 m track is chosen.
                    trackCandidates.size > 1 -> trackCandidates.minByOrNull {
                        abs(it.lengthMeters - totalDistance)
                    }?.nameLong
                    else -> null
                }
                // When no source gives a name, the rounded-down distance becomes the label, for
                // example "Track ~5100m".
                val resolvedTrackName = lap.trackName
                    ?: existingTrackName
                    ?: baseTrackName
                    ?: "Track ~${totalDistance.toInt()}m"

                // 4. Create local entity mapping
                val entity = SavedLapEntity(
                    date = parseIsoDateTimeToEpochMillis(lap.createdAt),
                    carId = firstPacket.carId,
                    carName = resolvedCarName,
                    trackLengthMeters = totalDistance,
                    trackName = resolvedTrackName,
                    lapTimeMillis = finalLapTimeMs,
                    bestLapTimeMillis = finalLapTimeMs,
                    filePath = savedPath,
                    fileSize = bytes.size.toLong(),
                    pitstopX = firstPacket.positionX,
                    pitstopZ = firstPacket.positionZ,
                    pitstopVelocityX = firstPacket.velocityX,
                    pitstopVelocityZ = firstPacket.velocityZ,
                    uploaderName = lap.uploaderGlobalName ?: lap.uploaderDiscordId,
                    lapNumber = lap.lapNumber ?: 0
                )

                savedLapDao.insertLap(entity)
                downloadSuccessMsg.value = "Lap downloaded and imported successfully!"

            } catch (e: Exception) {
                // Any exception from decoding, parsing, saving the file or the database ends up
                // here as the error message, and no success message is set.
                downloadError.value = "Failed to import lap: ${e.message}"
            }
        }
        is DownloadResult.Error -> {
            downloadError.value = "Download failed: ${result.message}"
        }
        is DownloadResult.LapNotAvailable -> {
            downloadError.value = "Lap not available"
            // Remove the lap from the search results
            searchResults.value = searchResults.value.filter { it.lap.id != lap.id }
        }
    }
}
