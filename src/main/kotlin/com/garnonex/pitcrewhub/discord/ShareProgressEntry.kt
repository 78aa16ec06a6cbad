package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * One entry of driver-rating progress for sharing.
 */
@Serializable
data class ShareProgressEntry(
    val date: String,
    val driverRating: Int,
    val drPoints: Int,
    val drLevel: String,
    val safetyRating: String,
)
