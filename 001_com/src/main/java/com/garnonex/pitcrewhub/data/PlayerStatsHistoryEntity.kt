/*
 * One dated stat snapshot per user and entry type; inserting the same date, npOnlineId and
 * entryType again replaces the earlier row.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Entity

@Entity(tableName = "player_stats_history", primaryKeys = ["date", "npOnlineId", "entryType"])
data class PlayerStatsHistoryEntity(
    val date: String,
    val npOnlineId: String,     // scoped to the user this record belongs to
    val entryType: String,
    val driver_rating: Int,
    val dr_point_ratio: Float,
    val safety_rating: Int,
    val race_count: Int,
    val timestampUtc: Long
)
