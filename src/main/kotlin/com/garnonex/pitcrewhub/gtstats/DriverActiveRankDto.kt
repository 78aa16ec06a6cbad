package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * A driver's rank in an active event, with the event's P1 details.
 * p1* may be null.
 */
@Serializable
data class DriverActiveRankDto(
    val eventId: String,
    val eventType: String? = null,
    val boardId: String? = null,
    val trackName: String? = null,
    val rank: Int,
    val driverId: String? = null,
    val driverName: String? = null,
    val lapTimeMs: Int? = null,
    val carId: String? = null,
    val carName: String? = null,
    val deltaToP1Ms: Int? = null,
    val percentageToP1: Double? = null,
    val updateTime: String? = null,
    val p1DriverName: String? = null,
    val p1Nationality: String? = null,
    /** P1 time as a string */
    val p1TimeStr: String? = null,
    val p1CarName: String? = null,
    val p1LapTimeMs: Int? = null
)
