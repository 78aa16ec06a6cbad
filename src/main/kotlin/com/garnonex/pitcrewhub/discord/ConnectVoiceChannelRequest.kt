/*
 * Serializable request carrying required guild and channel id strings; neither field has a
 * default.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

@Serializable
data class ConnectVoiceChannelRequest(
    val guildId: String,
    val channelId: String
)
