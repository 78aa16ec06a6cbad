/*
 * Serializable record of a Discord guild channel as a share destination, with use statistics.
 */
package com.garnonex.pitcrewhub

import kotlinx.serialization.Serializable

/**
 * When decoded, a missing useCount becomes 1 and a missing lastUsed becomes 0.
 */
@Serializable
data class DiscordShareTarget(
    val guildId: String,
    val guildName: String,
    val channelId: String,
    val channelName: String,
    val useCount: Int = 1,
    val lastUsed: Long = 0L,
)
