/*
 * Describes one driver listed under a championship tier, convertible to and from serialized form.
 */
package com.garnonex.pitcrewhub.league.model

import kotlinx.serialization.Serializable

/**
 * Only tierId and discordUsername lack defaults, so every other field may be omitted or null.
 */
@Serializable
data class ChampionshipTierDriver(
    val id: Long? = null,
    val tierId: Long,
    val discordUserId: String? = null,
    val discordUsername: String,
    val driverName: String? = null,
    val carNumber: String? = null,
    val createdAt: String? = null
)
