/*
 * Groups one progress share's data: target channel, driver's current ratings, a period with its
 * change, and its entries.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * Serializes each property under its own name, so ShareProgressEntry must also be serializable.
 */
@Serializable
data class ShareProgressPayload(
    val channelId: String,
    val driverNickname: String,
    val currentDriverRating: String,
    val currentDrPoints: Int,
    val currentSafetyRating: String,
    val periodRange: String,
    val periodDelta: Int,
    val entries: List<ShareProgressEntry>,
)
