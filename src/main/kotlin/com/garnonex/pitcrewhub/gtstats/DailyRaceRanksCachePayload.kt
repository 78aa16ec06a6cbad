package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * One cached leaderboard page: boardId and pageIndex identify the page that these entries belong
 * to.
 */
@Serializable
data class DailyRaceRanksCachePayload(
    val timestamp: Long,
    val boardId: String,
    val pageIndex: Int,
    val entries: List<DailyRaceLeaderboardEntry>,
    // The user's target times for this board, cached with the page. Defaulted to
    // empty-string so cache files written without these fields still decode cleanly.
    val goldTarget: String = "",
    val silverTarget: String = "",
    val bronzeTarget: String = "",
)
