/*
 * Serializable guild record whose icon is optional and defaults to null.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

@Serializable
data class DiscordGuild(
    val id: String,
    val name: String,
    val icon: String? = null,
)
