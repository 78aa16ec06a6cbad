/*
 * Serializable request carrying one page of leaderboard entries for a task, event and board.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * When a field is absent from the input, pageCount becomes 1 and totalParticipants null.
 */
@Serializable
data class SyncWorkSubmitRequest(
    val taskId: String,
    val eventId: String,
    val boardId: String,
    val page: Int,
    val pageCount: Int = 1,
    val totalParticipants: Int? = null,
    val entries: List<LeaderboardEntryDto>
)
