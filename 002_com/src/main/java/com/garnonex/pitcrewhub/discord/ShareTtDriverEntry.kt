/*
 * Holds one ranked driver row, with time, gap and percentage already stored as text rather than
 * numbers.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * The generated serializer encodes and decodes all seven constructor properties.
 */
@Serializable
data class ShareTtDriverEntry(
    val rank: Int,
    val nickname: String,
    val timeStr: String,
    val gapStr: String,
    val carName: String,
    val percentage: String,
    val classification: String
)
