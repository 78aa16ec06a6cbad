/*
 * Serializable payload that submits one page of leaderboard entries for a sync task, with
 * pageCount defaulting to 1.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

@Serializable
data class SyncWorkSubmitRequest(
    val taskId: String,
    val eventId: String,
    val boardId: String,
    val page: Int,
    val pageCount: Int = 1,
    val totalParticipants: Int? = null,
    val entries: List<LeaderboardEntryDto>,
)
