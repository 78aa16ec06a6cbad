package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * A single Time Trial definition.
 *
 * [boardId], [tiresAllowed] and [bop] default to "" so trials that don't list
 * them still parse; all other fields are required.
 *
 * [leaderboard] holds the racers' times, see [TimeTrialLeaderboardEntry].
 */
@Serializable
data class TimeTrialSpec(
    val id: String,
    val title: String,
    val category: String,
    val carRestriction: String,
    val trackName: String,
    val goldTarget: String,
    val silverTarget: String,
    val bronzeTarget: String,
    val expiryDate: String,
    val boardId: String = "",
    val leaderboard: List<TimeTrialLeaderboardEntry>,
    /** Blank when none is listed. */
    val tiresAllowed: String = "",
    /** Blank when none is listed. */
    val bop: String = "",
    val expirySeconds: Long = 0L,
    val startSeconds: Long = 0L
)
