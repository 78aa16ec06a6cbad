package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/** One stint of a session for the share message, with laps, times and pit labels
 *  already formatted as text. */
@Serializable
data class ShareRaceStintEntry(
    val roleLabel: String,
    val isQuali: Boolean,
    val lapRangeLabel: String,
    val lapCount: Int,
    val tireCode: String? = null,
    val pitOutLabel: String? = null,
    val pitInLabel: String? = null,
    val totalTime: String,
    val avgLapTime: String,
    val netAvgLapTime: String? = null,
    val pitTimeLoss: String? = null,
    val bestLapTime: String,
    val comment: String? = null,
)
