/*
 * Serializable details of one daily race entry, where laps is an Int and every other field, the
 * multipliers and date range included, is a String.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

@Serializable
data class ShareFutureDailyRaceEntry(
    val title: String,
    val category: String,
    val trackName: String,
    val laps: Int,
    val requiredTyres: String,
    val fuelMultiplier: String,
    val tyreMultiplier: String,
    val dateRange: String
)
