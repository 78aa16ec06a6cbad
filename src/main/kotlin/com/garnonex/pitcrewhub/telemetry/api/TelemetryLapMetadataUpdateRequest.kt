/*
 * Serializable update body whose three optional lap fields each default to null when absent from
 * the JSON.
 */
package com.garnonex.pitcrewhub.telemetry.api

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryLapMetadataUpdateRequest(
    val videoUrl: String? = null,
    val comment: String? = null,
    val tireType: String? = null
)
