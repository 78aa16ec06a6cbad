/*
 * Serializable audio-event request in which only soundType is required and the other fields fall
 * back to defaults.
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
