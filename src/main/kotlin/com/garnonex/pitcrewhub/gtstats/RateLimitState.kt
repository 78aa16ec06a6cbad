/*
 * Holds a snapshot of click rate limiting, defaulting to three of three clicks available and no
 * cooldown.
 */
package com.garnonex.pitcrewhub.gtstats

data class RateLimitState(
    val isLimited: Boolean = false,
    val remainingCooldownSeconds: Int = 0,
    val availableClicks: Int = 3,
    val maxClicks: Int = 3,
    val timestamps: List<Long> = emptyList()
)
