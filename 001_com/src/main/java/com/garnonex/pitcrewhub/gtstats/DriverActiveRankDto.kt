/*
 * Carries one ranking entry for an event as a serializable data record.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * Only eventId and rank lack defaults, so decoding fails when either key is missing; any other
 * absent key becomes null.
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
)
