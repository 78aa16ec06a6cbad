/*
 * Serializable pairing of a channel ID string with a list of race entries.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

@Serializable
data class ShareFutureDailyRacesPayload(
    val channelId: String,
    val races: List<ShareFutureDailyRaceEntry>
)
