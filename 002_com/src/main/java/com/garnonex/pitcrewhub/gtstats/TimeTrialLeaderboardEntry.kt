/*
 * Holds one time trial leaderboard row; time, gap and percentage arrive as preformatted strings,
 * not numbers.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * Decoding requires every field without a default; the last four may be absent and become empty.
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
