package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * Battle share payload: the target channel, event and track, the two drivers being compared,
 * a tease line and the gold/silver/bronze target texts.
 */
@Serializable
data class ShareBattlePayload(
    val channelId: String,
    val eventName: String,
    val trackName: String,
    val driverA: ShareTtDriverEntry,
    val driverB: ShareTtDriverEntry,
    val tease: String,
    val goldTarget: String,
    val silverTarget: String,
    val bronzeTarget: String,
)
