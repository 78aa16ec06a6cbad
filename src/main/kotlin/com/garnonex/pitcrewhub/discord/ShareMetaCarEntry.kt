/*
 * Serializable ranked car entry, one element of ShareMetaCarsPayload's metaCars, with whole-number
 * percentage.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

@Serializable
data class ShareMetaCarEntry(
    val rank: Int,
    val carName: String,
    val makerName: String,
    val count: Int,
    val percentage: Int
)
