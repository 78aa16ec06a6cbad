/*
 * Snapshot of one player profile keyed by userId, holding career totals plus separate daily and ws
 * race figures. Those daily and ws fields default to zero, so they can be left out when building a
 * profile.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index stops two rows from sharing an npOnlineId. A plain insert with a duplicate
 * fails, while a REPLACE insert deletes the conflicting row first.
 */
@Entity(tableName = "player_profile", indices = [Index(value = ["npOnlineId"], unique = true)])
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
    val timestampUtc: Long,
    val dailyRaceCount: Int = 0,
    val dailyWinCount: Int = 0,
    val dailyTop5Count: Int = 0,
    val dailyPoleCount: Int = 0,
    val dailyAvgQualifyRank: Double = 0.0,
    val dailyAvgRank: Double = 0.0,
    val wsRaceCount: Int = 0,
    val wsWinCount: Int = 0,
    val wsTop5Count: Int = 0,
    val wsPoleCount: Int = 0,
    val wsAvgQualifyRank: Double = 0.0,
    val wsAvgRank: Double = 0.0
)
