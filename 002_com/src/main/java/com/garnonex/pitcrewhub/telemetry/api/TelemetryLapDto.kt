/*
 * Carries one uploaded telemetry lap as a kotlinx.serialization data class.
 */
package com.garnonex.pitcrewhub.telemetry.api

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be missing when decoding, while id, uploaderDiscordId, trackId,
 * carId, lapTimeMs and createdAt must be present.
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
    val patchVersion: String? = null
)
