/*
 * Holds one telemetry lap record as a kotlinx.serialization class: the six non-null fields must be
 * present when decoding, while each nullable field defaults to null and may be omitted.
 */
package com.garnonex.pitcrewhub.telemetry.api

import kotlinx.serialization.Serializable

/**
 * createdAt is kept as a plain String, so no date parsing or checking happens during decoding.
 */
@Serializable
data class TelemetryLapDto(
    val id: String,
    val uploaderDiscordId: String,
    val uploaderGlobalName: String? = null,
    val trackId: Int,
    val carId: Int,
    val lapTimeMs: Long,
    val createdAt: String,
    val trackName: String? = null,
    val carName: String? = null,
    val lapNumber: Int? = null,
    val isTimeTrial: Boolean? = null,
    val fuelAmount: Float? = null,
    val fuelCapacity: Float? = null,
    val patchVersion: String? = null,
    val sharedUuid: String? = null,
    val tireType: String? = null,
    val comment: String? = null,
    val videoUrl: String? = null
)
