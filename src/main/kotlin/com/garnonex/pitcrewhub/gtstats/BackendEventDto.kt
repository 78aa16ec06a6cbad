/*
 * Holds one event record decoded with kotlinx.serialization, carrying its track, car, rate and
 * timing details.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * Only eventId has no default, so input without it fails to decode; other absent fields take their
 * defaults, but an explicit null stays null in nullable fields.
 */
@Serializable
data class BackendEventDto(
    val eventId: String,
    val eventType: String = "",
    val boardId: String? = null,
    val trackName: String? = null,
    val trackId: String? = null,
    val carClass: String? = null,
    val carName: String? = null,
    val carId: String? = null,
    val bopEnabled: Boolean? = false,
    val fuelRate: Int? = 1,
    val tireRate: Int? = 1,
    val tyres: String? = null,
    val laps: Int? = 0,
    val isActive: Boolean = true,
    val isFuture: Boolean = false,
    val totalRanksSynced: Int? = 0,
    val startTime: String? = null,
    val endTime: String? = null
)
