/*
 * Serializable request for an audio event; omitted fields default to 1200 Hz, 80 ms and empty
 * text.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

@Serializable
data class PlayAudioEventRequest(
    val soundType: String,
    val frequencyHz: Int = 1200,
    val durationMs: Int = 80,
    val text: String = "",
)
