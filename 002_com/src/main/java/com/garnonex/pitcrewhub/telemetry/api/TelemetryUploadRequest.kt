/*
 * Holds a lap's track and car ids, lap time, payload string and optional details such as names and
 * fuel, as a kotlinx-serializable value.
 */
package com.garnonex.pitcrewhub.telemetry.api

import kotlinx.serialization.Serializable

/**
 * Only the first four properties are required when decoding; a missing optional key leaves its
 * property null.
 */
@Serializable
data class TelemetryUploadRequest(
    val trackId             : Int,
    val carId               : Int,
    val lapTimeMs           : Long,
    val payload             : String,
    val trackName           : String? = null,
    val carName             : String? = null,
    val lapNumber           : Int? = null,
    val sharedUuid          : String? = null,
    val isTimeTrial         : Boolean? = null,
    val fuelAmount          : Float? = null,
    val fuelCapacity        : Float? = null,
    val patchVersion        : String? = null
)
