/*
 * Holds one active-event result as a serializable record, with times, gap and percentage stored as
 * preformatted text.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * The four p1 fields may be absent from decoded input and then read as empty strings.
 */
@Serializable
data class ShareActiveEventItem(
    val eventTitle: String,
    val eventType: String,
    val trackName: String,
    val carName: String,
    val timeStr: String,
    val rank: Int,
    val deltaToP1: String,
    val percentage: String,
    val classification: String,
    val p1DriverName: String = "",
    val p1Nationality: String = "",
    val p1TimeStr: String = "",
    val p1CarName: String = ""
)
