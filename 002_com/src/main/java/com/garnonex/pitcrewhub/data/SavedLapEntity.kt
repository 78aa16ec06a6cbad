/*
 * Defines the Room row for the saved_laps table, holding a recorded lap's car, track, timing, file
 * location, pitstop position and velocity, sharing metadata and video sync offset.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert, and the four pitstop properties are stored under
 * start-prefixed column names, so renaming them leaves the schema unchanged.
 */
@Entity(tableName = "saved_laps")
data class SavedLapEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: Long,
    val carId: Int,
    val carName: String,
    val trackLengthMeters: Float,
    val trackName: String,
    val lapTimeMillis: Int,
    val bestLapTimeMillis: Int,
    val filePath: String,
    val fileSize: Long,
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

    val videoSyncOffsetMs: Long = 0
)
