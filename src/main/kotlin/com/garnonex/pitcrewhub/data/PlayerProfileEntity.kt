package com.garnonex.pitcrewhub.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per userId; inserting a profile with an existing userId replaces the old row and its
 * timestampUtc.
 */
@Entity(tableName = "player_profiles")
data class PlayerProfileEntity(
    @PrimaryKey
    val userId: String,
    val nickname: String,
    val npOnlineId: String,
    val driverRating: Int,
    val drPointRatio: Float,
    val sportsmanshipRating: Int,
    val collectorLevel: Int,
    val license: Int,
    val garageSize: Int,
    val credits: Long,
    val distance: Long,
    val seatTime: Long,
    val cleanRaceCount: Int,
    val fastestLapCount: Int,
    val polePositionCount: Int,
    val winCount: Int,
    val raceCount: Int,
    val timestampUtc: Long
)
