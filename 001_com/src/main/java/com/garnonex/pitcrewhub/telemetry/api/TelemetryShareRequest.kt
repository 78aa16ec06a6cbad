/*
 * Serializable request body whose only field is a non-null list of discordIds strings.
 */
package com.garnonex.pitcrewhub.telemetry.api

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryShareRequest(
    val discordIds: List<String>
)
