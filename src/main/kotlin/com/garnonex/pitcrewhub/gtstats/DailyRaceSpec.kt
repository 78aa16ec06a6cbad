/*
 * Holds one daily race's settings, medal target labels, schedule values and leaderboard entries as
 * an immutable value that kotlinx.serialization can encode and decode.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * Fields from goldTarget through endSeconds may be missing from serialized input and then take
 * their defaults, while a missing field of any earlier property makes decoding fail.
 */
@Serializable
data class DailyRaceSpec(
    val id: String,
    val title: String,
    val category: String,
    val trackName: String,
    val trackLayout: String,
    val laps: Int,
    val fuelMultiplier: String,
    val tyreMultiplier: String,
    val requiredTyres: String,
    val bop: Boolean,
    val startType: String,
    val boardId: String,
    val leaderboard: List<DailyRaceLeaderboardEntry>,
    val goldTarget: String = "Top 3% Target",
    val silverTarget: String = "Top 5% Target",
    val bronzeTarget: String = "Top 10% Target",
    val isFuture: Boolean = false,
    val dateRange: String = "",
    val startSeconds: Long = 0L,
    val endSeconds: Long = 0L
)
