/*
 * Carries a league summary for one channel as a single kotlinx-serializable record of totals and
 * award holders.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * Each nickname may be null, but its paired count is a required Int, so a payload without that
 * holder still carries a number.
 */
@Serializable
data class ShareLeaguePayload(
    val channelId: String,
    val leagueName: String,
    val championshipName: String,
    val totalRaces: Int,
    val totalDrivers: Int,
    val leaderNickname: String?,
    val leaderPoints: Int,
    val poleKingNickname: String?,
    val poleKingCount: Int,
    val speedDemonNickname: String?,
    val speedDemonCount: Int,
    val cleanestDriverNickname: String?,
    val cleanestDriverPenalties: Int
)
