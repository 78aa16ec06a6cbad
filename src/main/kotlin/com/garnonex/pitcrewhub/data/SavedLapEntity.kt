package com.garnonex.pitcrewhub.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.model.GtPatchHistoryManager

@Entity(tableName = "saved_laps")
data class SavedLapEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val date: Long,                      // Timestamp
    val carId: Int,
    val carName: String,
    val trackLengthMeters: Float,
    val trackName: String,
    val lapTimeMillis: Int,              // Lap time in milliseconds
    val bestLapTimeMillis: Int,          // Best lap time in milliseconds
    val filePath: String,                // Full path to the lap file
    val fileSize: Long,                  // File size
    // Pitstop (start) position and velocity
    @ColumnInfo(name = "startX") val pitstopX: Float = 0f,
    @ColumnInfo(name = "startZ") val pitstopZ: Float = 0f,
    @ColumnInfo(name = "startVelocityX") val pitstopVelocityX: Float = 0f,
    @ColumnInfo(name = "startVelocityZ") val pitstopVelocityZ: Float = 0f,
    val uploaderName: String? = null,
    val lapNumber: Int = 0,
    val isTimeTrial: Boolean = false,
    val sharedUuid: String? = null,
    val patchVersion: String? = null,
    val youtubeUrl: String? = null,
    val videoSyncOffsetMs: Long = 0,
    val stintUuid: String? = null,
    val tireType: String? = null,
    val shareComment: String? = null
)

/**
 * Falls back to the patch in effect at the recording date when none was stored.
 */
val SavedLapEntity.displayPatchVersion: String
    get() = patchVersion ?: GtPatchHistoryManager.resolvePatchForTimestamp(date)

fun SavedLapEntity.isEligibleForReference(): Boolean {
    // The default of 0 also fails here, so laps without a number never qualify.
    if (lapNumber <= 1) return false // No lap number, or the first lap
    if (lapTimeMillis < 10_000) return false // Lap time under 10 seconds
    if (trackLengthMeters < 800f) return false // Recorded length under 800 meters

    // Reject laps shorter than 80% of the shortest matching layout
    val matchingTracks = GT7TrackRepository.allTracks.filter { it.nameLong.equals(trackName, ignoreCase = true) || it.nameBase.equals(trackName, ignoreCase = true) }
    // With no track name match the minimum is null and becomes 0f, which skips the 80% check.
    // Example: a shortest layout of 5000 m rejects recorded lengths under 4000 m.
    val totalTrackLength = matchingTracks.minOfOrNull { it.lengthMeters } ?: 0f
    if (totalTrackLength > 0f && trackLengthMeters < totalTrackLength * 0.8f) return false

    return true
}

fun SavedLapEntity.isEligibleForFastestLap(): Boolean = isEligibleForReference()
