/*
 * Immutable record of one user's registered event result: track, driver, car, time, millisecond
 * score, rank with display and badge, and gaps to first place.
 */
package com.garnonex.pitcrewhub.gtstats

/**
 * Only carId, deltaToCarP1Str and registeredDate have defaults, so callers must pass every other
 * field.
 */
data class UserEventRegisteredRank(
    val eventTitle: String,
    val eventType: String,
    val trackName: String,
    val driverName: String,
    val bestTimeStr: String,
    val scoreMs: Long,
    val rank: Int,
    val rankDisplay: String,
    val tierBadge: String,
    val carName: String,
    val carId: Int = 0,
    val classification: String,
    val deltaToP1Str: String,
    val percentageToP1Str: String,
    val deltaToCarP1Str: String? = null,
    val registeredDate: String? = null
)
