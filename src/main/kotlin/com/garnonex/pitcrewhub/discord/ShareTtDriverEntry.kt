package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable entry describing one driver's time-trial result.
 */
@Serializable
data class ShareTtDriverEntry(
    val rank: Int,
    val nickname: String,
    @SerialName("timeStr") val timeStr: String,
    @SerialName("gapStr") val gapStr: String,
    @SerialName("carName") val carName: String,
    val percentage: String,
    val classification: String
)
