package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.isEligibleForReference
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.sqrt

/**
 * Finds an approximate start/finish line world position and heading for [track].
 *
 * Uses the first reference-eligible saved lap of the track that has a recorded pit-stop
 * position. The heading is the recorded velocity, or +X when that velocity is too small.
 * Returns null when no such lap exists or loading the laps fails.
 */
internal suspend fun findStartFinishMarker(
    lapDao: SavedLapDao,
    track: String,
): StartFinishLineMarker? = try {
    val all = lapDao.getLapsByTrack(track)
    // A pit-stop position of exactly (0, 0) counts as unrecorded. When several laps qualify, the
    // first one in the order the DAO returns wins.
    val fallback = all.firstOrNull { it.isEligibleForReference() && (it.pitstopX != 0f || it.pitstopZ != 0f) }
    if (fallback != null) {
        // Below a speed of 0.5 the direction is unreliable, so the heading falls back to +X. For
        // example, velocity (0.3, 0.3) has speed ≈ 0.42 and gives (1, 0). The heading is not
        // normalized, so velocity (10, 0) stays (10, 0).
        val speed = sqrt(
            fallback.pitstopVelocityX * fallback.pitstopVelocityX +
            fallback.pitstopVelocityZ * fallback.pitstopVelocityZ,
        )
        StartFinishLineMarker(
            x = fallback.pitstopX,
            z = fallback.pitstopZ,
            dirX = if (speed >= 0.5f) fallback.pitstopVelocityX else 1f,
            dirZ = if (speed >= 0.5f) fallback.pitstopVelocityZ else 0f,
        )
    } else {
        null
    }
} catch (e: CancellationException) {
    throw e
} catch (_: Exception) {
    // Any other exception while loading laps yields null.
    null
}
