/*
 * Serializable upload body where trackId, carId, lapTimeMs (milliseconds) and payload are
 * required, while the four nullable fields default to null and so can be omitted.
 */
package com.garnonex.pitcrewhub.telemetry.api

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryUploadRequest(
    val trackId: Int,
    val carId: Int,
    val lapTimeMs: Long,
    val payload: String,
    val trackName: String? = null,
    val carName: String? = null,
    val lapNumber: Int? = null,
    val sharedUuid: String? = null
)
