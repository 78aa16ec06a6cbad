/*
 * Serializable named tier tied to a championship by championshipId; id may be null.
 */
package com.garnonex.pitcrewhub.league.model

import kotlinx.serialization.Serializable

@Serializable
data class ChampionshipTier(
    val id: Long? = null,
    val championshipId: Long,
    val name: String,
)
