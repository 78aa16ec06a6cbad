/*
 * Describes one driver's entry in a league as a serializable data record, with role and status
 * defaulting to DRIVER and ACTIVE.
 */
package com.garnonex.pitcrewhub.league.model

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input that leaves out any defaulted field, so only leagueId and psnHandle must
 * be present.
 */
@Serializable
data class LeagueDriver(
    val id: Long? = null,
    val leagueId: Long,
    val driverId: Long? = null,
    val psnHandle: String,
    val psnName: String? = null,
    val discordHandle: String? = null,
    val discordName: String? = null,
    val discordUserId: String? = null,
    val countryCode: String? = null,
    val raceNumber: String? = null,
    val role: String = "DRIVER",
    val status: String = "ACTIVE",
    val createdAt: String? = null
)
