/*
 * Holds one serializable time-trial leaderboard row, with time, gap and percentage kept as
 * preformatted strings.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * The last four fields default to empty strings, so decoding still succeeds when they are absent.
 */
@Serializable
data class TimeTrialLeaderboardEntry(
    val rank: Int,
    val nickname: String,
    val npOnlineId: String,
    val countryCode: String,
    val timeStr: String,
    val gapStr: String,
    val carId: Int,
    val carName: String,
    val makerName: String,
    val countryName: String,
    val percentageStr: String = "",
    val classification: String = "",
    val driverRating: String = "",
    val registeredDate: String = ""
)
