/*
 * Serializable channel record whose numeric type is optional and defaults to null when absent.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

@Serializable
data class DiscordChannel(
    val id: String,
    val name: String,
    val type: Int? = null
)
