/*
 * Serializable response model that reads a single id string.
 */
package com.garnonex.pitcrewhub.telemetry.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TelemetryUploadResponse(
    @SerialName("id")
    val id: String,
)
