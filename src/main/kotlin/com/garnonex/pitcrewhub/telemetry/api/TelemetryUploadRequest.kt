/*
 * Holds one lap's telemetry upload as a serializable data class, with four required values and
 * optional details that default to null.
 */
package com.garnonex.pitcrewhub.telemetry.api

import kotlinx.serialization.Serializable

/**
 * When decoding, only trackId, carId, lapTimeMs and payload must be present; absent optional keys
 * become null.
 */
@Serializable
data class TelemetryUploadRequest(
    val trackId: Int,
    val carId: Int,
    val lapTimeMs: Long,
    val payload: String,
    val trackName: String? = null,
    val carName: String? = null,
    val lapNumber: Int? = null,
    val sharedUuid: String? = null,
    val isTimeTrial: Boolean? = null,
    val fuelAmount: Float? = null,
    val fuelCapacity: Float? = null,
    val patchVersion: String? = null,
    val tireType: String? = null,
    val comment: String? = null,
    val videoUrl: String? = null
)
