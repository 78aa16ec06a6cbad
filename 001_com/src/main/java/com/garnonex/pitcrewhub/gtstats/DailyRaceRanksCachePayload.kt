/*
 * Serializable snapshot of one leaderboard page: its entries, board and page index, a timestamp
 * and three target strings.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * The target strings have defaults, so kotlinx decoding accepts input that omits them.
 */
@Serializable
data class DailyRaceRanksCachePayload(
    val timestamp: Long,
    val boardId: String,
    val pageIndex: Int,
    val entries: List<DailyRaceLeaderboardEntry>,
    val goldTarget: String = "",
    val silverTarget: String = "",
    val bronzeTarget: String = "",
)
