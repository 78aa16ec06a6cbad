/*
 * Picks the fastest saved lap that passes a chain of filters for the requested car and track,
 * running off the main thread. Cheap checks on stored lap fields run first over every lap. The
 * survivors are then sorted by lap time, and their recorded telemetry is loaded one lap at a time,
 * so the first lap that passes the sample-level checks is the fastest one that qualifies. Null
 * means the request had no usable identity, the query failed, or no lap passed.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.sqrt

// Searches the saved laps for a clean, full-fuel time-trial lap of the given car and track.
suspend fun findBestTimeTrialLap(
    lapDao: SavedLapDao,
    carId: Int,
    carName: String?,
    trackName: String?,
    trackId: String?
): SavedLapEntity? = withContext(Dispatchers.Default) {
    // A request needs at least one car identity and one track identity, otherwise there is nothing
    // to match against.
    if (carId <= 0 && carName.isNullOrBlank()) return@withContext null
    if (trackName.isNullOrBlank() && trackId.isNullOrBlank()) return@withContext null

    val normalizedRequestedTrack = trackName?.trim()?.takeIf { it.isNotBlank() }
    // Placeholder names such as "Unknown Track" or a "Track ~" prefix don't count as a known
    // track, so they can never match laps by name.
    val requestedTrackKnown = normalizedRequestedTrack != null &&
        !normalizedRequestedTrack.equals("Unknown Track", ignoreCase = true) &&
        !normalizedRequestedTrack.startsWith("Track ~", ignoreCase = true)
    val matchedRepoTrack = if (!trackId.isNullOrBlank()) GT7TrackRepository.allTracks.find { it.id == trackId } else null
    // Without a repository entry and without a real name, there is nothing to compare laps
    // against.
    if (matchedRepoTrack == null && !requestedTrackKnown) return@withContext null

    val allLaps = try { lapDao.getAllLaps() } catch (_: Exception) { return@withContext null }
    // Each check rejects early, so a lap passes only if it reaches the final true.
    val candidates = allLaps.filter { lap ->
        if (lap.lapTimeMillis < 10_000L) return@filter false
        if (lap.lapNumber == 1) return@filter false

        // Numeric car ids decide when both sides have one. Otherwise the code falls back to a
        // case-insensitive name comparison, and with neither the lap is rejected.
        val carMatches = when {
            carId > 0 && lap.carId > 0 -> lap.carId == carId
            carId > 0 && lap.carId == carId -> true
            !carName.isNullOrBlank() -> lap.carName.equals(carName, ignoreCase = true)
            else -> false
        }
        if (!carMatches) return@filter false

        val lapTrackName = lap.trackName.trim()
        if (lapTrackName.isBlank() ||
            lapTrackName.equals("Unknown Track", ignoreCase = true) ||
            lapTrackName.startsWith("Track ~", ignoreCase = true)
        ) return@filter false
        
        // With a repository track, either its long name or the requested name may match. Without
        // one, only the requested name can.
        val trackMatches = if (matchedRepoTrack != null) {
            lapTrackName.equals(matchedRepoTrack.nameLong, ignoreCase = true) ||
                (requestedTrackKnown && lapTrackName.equals(normalizedRequestedTrack, ignoreCase = true))
        } else {
            requestedTrackKnown && lapTrackName.equals(normalizedRequestedTrack, ignoreCase = true)
        }
        if (!trackMatches) return@filter false

        // A zero coordinate pair is treated as unset, so this check runs only when both the
        // repository start point and the lap's pitstop point are set. Unset reference points
        // become Float.MAX_VALUE so they never win the minimum.
        if (matchedRepoTrack != null && (matchedRepoTrack.startX != 0f || matchedRepoTrack.startZ != 0f) && (lap.pitstopX != 0f || lap.pitstopZ != 0f)) {
            val distStart = sqrt((lap.pitstopX - matchedRepoTrack.startX).let { it * it } + (lap.pitstopZ - matchedRepoTrack.startZ).let { it * it })
            val distPit = if (matchedRepoTrack.pitstopX != 0f || matchedRepoTrack.pitstopZ != 0f) {
                sqrt((lap.pitstopX - matchedRepoTrack.pitstopX).let { it * it } + (lap.pitstopZ - matchedRepoTrack.pitstopZ).let { it * it })
            } else Float.MAX_VALUE
            val distTt = if (matchedRepoTrack.ttX != 0f || matchedRepoTrack.ttZ != 0f) {
                sqrt((lap.pitstopX - matchedRepoTrack.ttX).let { it * it } + (lap.pitstopZ - matchedRepoTrack.ttZ).let { it * it })
            } else Float.MAX_VALUE
            
            val minDistToLocation = minOf(distStart, distPit, distTt)
            // For example, a lap 300 from the start point passes even if it is 2000 from the pit.
            if (minDistToLocation > 350f) return@filter false
        }

        if (!isLap100PercentFuel(lap)) return@filter false
        
        val expectedLength = matchedRepoTrack?.lengthMeters ?: 0f
        // The length must be within ±10% of the repository length, e.g. 5000 accepts 4500–5500.
        // Without a repository length, any lap of 800 or more is accepted.
        val validDistance = if (expectedLength > 0f) {
            lap.trackLengthMeters >= expectedLength * 0.9f && lap.trackLengthMeters <= expectedLength * 1.1f
        } else {
            lap.trackLengthMeters >= 800f
        }
        if (!validDistance) return@filter false

        true
    }.sortedBy { it.lapTimeMillis }

    for (candidate in candidates) {
        val lapData = try { GT7TelemetryService.loadLapData(candidate) } catch (_: Exception) { emptyList() }
        // A lap whose telemetry can't be loaded, or is empty, is accepted on its stored fields
        // alone.
        if (lapData.isEmpty()) return@withContext candidate

        // If the middle sample reports lap 1, the lap is rejected whatever its stored number says.
        if (lapData[lapData.size / 2].currentLap == 1) continue
        val start = lapData.first()
        val end = lapData.last()
        // When fuel capacity is reported, a fuel drop of more than 0.05 between the first and last
        // samples rejects the lap.
        if (start.fuelCapacity > 0f && start.currentFuel - end.currentFuel > 0.05f) continue
        val closureDist = sqrt((start.positionX - end.positionX) * (start.positionX - end.positionX) + (start.positionZ - end.positionZ) * (start.positionZ - end.positionZ))
        // Start and end positions more than 200 apart mean the lap didn't close its loop.
        if (closureDist > 200.0f) continue

        // Five samples are trimmed from each end so that slow line crossings are ignored. Any
        // remaining speed below 1.0 counts as a stop.
        val centerData = if (lapData.size > 20) lapData.subList(5, lapData.size - 5) else lapData
        val hadStop = centerData.any { it.carSpeed < 1.0f }
        if (!hadStop) return@withContext candidate
    }
    null
}
