/*
 * Serializable payload bundling a channel ID, a driver nickname and event items to share.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

@Serializable
data class ShareActiveEventsPayload(
    val channelId: String,
    val driverNickname: String,
    val events: List<ShareActiveEventItem>
)
