package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * Request to connect to a voice channel.
 */
@Serializable
data class ConnectVoiceChannelRequest(
    val guildId: String,
    val channelId: String
)
