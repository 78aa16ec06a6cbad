/*
 * Serializable race event tied to championship and race type ids; id, date, weather and time
 * default to null.
 */
package com.garnonex.pitcrewhub.league.model

import kotlinx.serialization.Serializable

@Serializable
data class RaceEvent(
    val id: Long? = null,
    val championshipId: Long,
    val raceTypeId: Long,
    val trackName: String,
    val date: String? = null,
    val weather: String? = null,
    val time: String? = null
)
