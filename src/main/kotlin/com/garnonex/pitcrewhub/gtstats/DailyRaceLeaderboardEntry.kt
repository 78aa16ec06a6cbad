/*
 * Represents a single daily race leaderboard row as an immutable value that kotlinx.serialization
 * can encode and decode.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * Input lacking any of the nine fields without defaults fails to decode, while the five defaulted
 * fields may be absent and become empty strings.
 */
@Serializable
data class DailyRaceLeaderboardEntry(
    val rank: Int,
    val nickname: String,
    val npOnlineId: String,
    val countryCode: String,
    val timeStr: String,
    val gapStr: String = "",
    val carId: Int,
    val carName: String,
    val makerName: String,
    val countryName: String,
    val percentageStr: String = "",
    val classification: String = "",
    val driverRating: String = "",
    val registeredDate: String = ""
)
