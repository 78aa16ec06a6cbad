package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * Discord channel
 * Type 0 = Text channel
 * Type 2 = Voice channel
 */
@Serializable
data class DiscordChannel(
    val id: String,
    val name: String,
    val type: Int? = null  // Channel type (0=text, 2=voice, etc.)
)
