package com.garnonex.pitcrewhub.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for the saved_stints table.
 */
@Entity(tableName = "saved_stints")
data class SavedStintEntity(
    @PrimaryKey val id: String,
    val tireType: String? = null,
    val comment: String? = null,
    val raceId: Long? = null,
    val stintRole: String? = null,
    val customName: String? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
)
