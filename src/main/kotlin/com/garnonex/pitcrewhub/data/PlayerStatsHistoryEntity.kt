/*
 * Room entity for one stats snapshot per date, player and entry type, linked to a profile row
 * through npOnlineId.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Inserting a row with the same date, player and entryType again replaces the earlier row.
 * Deleting the parent profile row removes that player's history rows.
 */
@Entity(
    tableName = "player_stats_history",
    indices = [Index(value = ["npOnlineId"])],
    primaryKeys = ["date", "npOnlineId", "entryType"],
    foreignKeys = [
        ForeignKey(
            entity = PlayerProfileEntity::class,
            parentColumns = ["npOnlineId"],
            childColumns = ["npOnlineId"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
data class PlayerStatsHistoryEntity(
    val date: String,
    val npOnlineId: String,
    val entryType: String = "FIRST",
    val driver_rating: Int,
    val dr_point_ratio: Float,
    val safety_rating: Int,
    val race_count: Int,
    val timestampUtc: Long
)
