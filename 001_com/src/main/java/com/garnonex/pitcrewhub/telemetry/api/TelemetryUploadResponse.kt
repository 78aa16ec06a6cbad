/*
 * Serializable holder for one string id; decoding fails if id is absent.
 */
package com.garnonex.pitcrewhub.telemetry.api

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryUploadResponse(
    val id: String,
)
