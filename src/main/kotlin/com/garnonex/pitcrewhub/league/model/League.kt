/*
 * Holds a league's name, owner Discord id and optional logo URL as a kotlinx-serializable data
 * class.
 */
package com.garnonex.pitcrewhub.league.model

import kotlinx.serialization.Serializable

@Serializable
data class League(
    val id: Long? = null,
    val name: String,
    val ownerDiscordId: String = "",
    val logoUrl: String? = null
)
