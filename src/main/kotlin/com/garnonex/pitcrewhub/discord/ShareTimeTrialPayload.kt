/*
 * Holds the data for one time trial share: channel id, event, track, a list of driver entries, one
 * selected driver and three medal target strings.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * Each of these fields has no default, so decoding fails if any is missing from the input.
 */
@Serializable
data class ShareTimeTrialPayload(
    val channelId: String,
    val eventName: String,
    val trackName: String,
    val top10List: List<ShareTtDriverEntry>,
    val selectedDriver: ShareTtDriverEntry,
    val goldTarget: String,
    val silverTarget: String,
    val bronzeTarget: String,
)
