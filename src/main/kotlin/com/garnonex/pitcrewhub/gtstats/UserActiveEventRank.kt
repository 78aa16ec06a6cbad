/*
 * Holds one user's standing in an active event next to the leader's details, mostly as
 * display-ready strings plus a raw rank and millisecond score.
 */
package com.garnonex.pitcrewhub.gtstats

/**
 * Only the first eight fields are required; the rest default to zero, empty strings or a "+0.000
 * s" delta, so a row can be built without leader data.
 */
data class UserActiveEventRank(
    val eventTitle: String,
    val eventType: String,
    val trackName: String,
    val bestTimeStr: String,
    val rankDisplay: String,
    val tierBadge: String,
    val carName: String,
    val isLiveSportMode: Boolean,
    val rank: Int = 0,
    val scoreMs: Long = 0L,
    val deltaToP1: String = "+0.000 s",
    val percentageToP1: String = "",
    val classification: String = "",
    val p1DriverName: String = "",
    val p1Nationality: String = "",
    val p1TimeStr: String = "",
    val p1CarName: String = "",
    val eventId: String = "",
    val boardId: String = ""
)
