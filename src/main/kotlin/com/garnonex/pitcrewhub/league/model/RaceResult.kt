/*
 * Immutable record of a Discord user's position, points, fastest-lap and pole flags, and penalty
 * points for one race event and tier.
 */
package com.garnonex.pitcrewhub.league.model

import kotlinx.serialization.Serializable

/**
 * Only id has a default, so it may be left out when constructing or deserializing; every other
 * field is required.
 */
@Serializable
data class RaceResult(
    val id: Long? = null,
    val raceEventId: Long,
    val tierId: Long,
    val discordId: String,
    val position: Int,
    val points: Int,
    val fastestLap: Boolean,
    val polePosition: Boolean,
    val penaltyPoints: Int
)
