/*
 * Serializable championship tied to a league by leagueId; id and description may be null.
 */
package com.garnonex.pitcrewhub.league.model

import kotlinx.serialization.Serializable

@Serializable
data class Championship(
    val id: Long? = null,
    val leagueId: Long,
    val name: String,
    val description: String? = null,
)
