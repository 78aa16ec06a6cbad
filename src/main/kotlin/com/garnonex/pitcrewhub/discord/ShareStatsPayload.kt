/*
 * Bundles racing stats with a target channelId, which is the only non-null field, while each stat
 * may be null.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * With no defaults, kotlinx.serialization requires every key when decoding, nullable ones too,
 * unless the Json configuration sets explicitNulls to false.
 */
@Serializable
data class ShareStatsPayload(
    val channelId: String,
    val nickname: String?,
    val driverRating: String?,
    val sportsmanshipRating: String?,
    val winCount: Int?,
    val fastestLapCount: Int?,
    val cleanRaceCount: Int?,
    val raceCount: Int?,
    val garageSize: Int?,
    val credits: Long?,
    val collectorLevel: Int?,
    val license: String?,
    val dailyEntries: Int?,
    val dailyWins: Int?,
    val dailyTop5: Int?,
    val dailyAvgStart: String?,
    val dailyAvgFinish: String?,
    val wsEntries: Int?,
    val wsWins: Int?,
    val wsTop5: Int?,
    val wsAvgStart: String?,
    val wsAvgFinish: String?
)
