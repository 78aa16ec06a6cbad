/*
 * Pairs a cloud lap DTO with track and car names.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto

data class DisplayableCloudLap(
    val lap: TelemetryLapDto,
    val trackName: String,
    val carName: String
)
