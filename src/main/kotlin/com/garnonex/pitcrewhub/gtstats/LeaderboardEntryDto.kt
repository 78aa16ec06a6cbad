/*
 * Holds one leaderboard row (rank, driver, car, lap time in milliseconds) for
 * kotlinx.serialization, with text fields defaulting to empty and gap fields to null.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * Only rank and lapTimeMs lack defaults, so decoding fails when either is missing from the input.
 */
@Serializable
data class LeaderboardEntryDto(
    val rank: Int,
    val driverId: String = "",
    val driverName: String = "",
    val driverCountry: String = "",
    val driverDr: String = "",
    val driverSr: String = "",
    val lapTimeMs: Int,
    val carId: String = "",
    val carName: String = "",
    val deltaToP1Ms: Int? = null,
    val percentageToP1: Double? = null,
    val updateTime: String? = null
)
