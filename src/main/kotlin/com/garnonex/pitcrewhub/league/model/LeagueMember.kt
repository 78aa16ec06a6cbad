/*
 * Links a Discord user to a league by leagueId, with a role that defaults to DRIVER.
 */
package com.garnonex.pitcrewhub.league.model

import kotlinx.serialization.Serializable

/**
 * Only leagueId and discordUsername lack defaults, so construction and decoding both require them.
 */
@Serializable
data class LeagueMember(
    val id: Long? = null,
    val leagueId: Long,
    val discordUserId: String? = null,
    val discordUsername: String,
    val role: String = "DRIVER",
    val createdAt: String? = null,
)
