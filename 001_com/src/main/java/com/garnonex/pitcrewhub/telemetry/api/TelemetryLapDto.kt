/*
 * Serializable record of one telemetry lap, holding uploader, track, car and lap time in
 * milliseconds.
 */
package com.garnonex.pitcrewhub.telemetry.api

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so they may be missing from decoded input; all others are
 * required.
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
)
