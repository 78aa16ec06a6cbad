/*
 * Holds one lap's channel, track, car, lap time in milliseconds and track length in meters for
 * serialization.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one changes the encoded form.
 */
@Serializable
data class ShareTelemetryPayload(
    val channelId: String,
    val trackName: String,
    val carName: String,
    val lapTimeMillis: Int,
    val trackLengthMeters: Float
)
