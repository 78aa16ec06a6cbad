/*
 * Serializable snapshot of one leaderboard page, tagged with board id, page index and timestamp.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

@Serializable
data class TimeTrialRanksCachePayload(
    val timestamp: Long,
    val boardId: String,
    val pageIndex: Int,
    val entries: List<TimeTrialLeaderboardEntry>
)
