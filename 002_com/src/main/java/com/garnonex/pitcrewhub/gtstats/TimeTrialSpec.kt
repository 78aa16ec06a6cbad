/*
 * Holds one time-trial record (targets, restrictions, leaderboard and timing); the defaulted
 * fields may be absent from decoded input.
 */
package com.garnonex.pitcrewhub.gtstats

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, so decoding fails when a field without a
 * default, such as leaderboard, is missing.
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
    val tiresAllowed: String = "", 
    val bop: String = "",
    val expirySeconds: Long = 0L,
    val startSeconds: Long = 0L
)
