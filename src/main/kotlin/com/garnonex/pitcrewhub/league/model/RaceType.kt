/*
 * Serializable race type for a championship, with a JSON-encoded points map plus pole and
 * fastest-lap points.
 */
package com.garnonex.pitcrewhub.league.model

import kotlinx.serialization.Serializable

@Serializable
data class RaceType(
    val id: Long? = null,
    val championshipId: Long,
    val name: String,
    val pointsMapJson: String,
    val polePoints: Int,
    val fastestLapPoints: Int
)
