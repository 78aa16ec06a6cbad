package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * Payload describing the meta cars sampled for an event on a track.
 */
@Serializable
data class ShareMetaCarsPayload(
    val channelId: String,
    val eventName: String,
    val trackName: String,
    val totalSampled: Int,
    val metaCars: List<ShareMetaCarEntry>
)
