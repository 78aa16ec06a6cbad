/*
 * Serializable request body holding one list of Discord id strings.
 */
package com.garnonex.pitcrewhub.telemetry.api

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryShareRequest(
    val discordIds: List<String>
)
