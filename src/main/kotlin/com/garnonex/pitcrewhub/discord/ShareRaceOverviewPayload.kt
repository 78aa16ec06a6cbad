/*
 * Holds one race's summary figures, its list of stint entries and a channel id together as a
 * single serializable record.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * When decoded, fields with a null default may be left out of the input, while every other field
 * must be present or decoding fails.
 */
@Serializable
data class ShareRaceOverviewPayload(
    val channelId: String,
    val driverNickname: String,
    val raceName: String,
    val trackName: String,
    val carName: String,
    val raceDate: String,
    val finishPosition: Int? = null,
    val totalRaceLaps: Int,
    val totalElapsedTime: String,
    val totalPitTime: String? = null,
    val avgPace: String,
    val netAvgPace: String? = null,
    val bestRaceLap: String,
    val strategySummary: String,
    val notes: String? = null,
    val videoUrl: String? = null,
    val qualiVideoUrl: String? = null,
    val stints: List<ShareRaceStintEntry>,
    val shareMode: String? = null,
)
