/*
 * Defines the Room row for one stored race, holding its track, car, result, lap count, notes and
 * video links.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign the key on insert.
 */
@Entity(tableName = "saved_races")
data class SavedRaceEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String = "",
    val trackName: String = "",
    val carName: String = "",
    val raceDate: Long = 0L,
    val finishPosition: Int? = null,
    val totalLaps: Int = 0,
    val notes: String? = null,
    val videoUrl: String? = null,
    val qualiVideoUrl: String? = null,
    val createdAt: Long = 0L
)
