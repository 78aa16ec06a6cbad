package com.garnonex.pitcrewhub.gtstats

/** Sport mode stats broken down by race type (daily and ws). */
data class SportModeBreakdown(
    val dailyEntries: Int,
    val dailyWins: Int,
    val dailyTop5: Int,
    val dailyAvgStart: String,
    val dailyAvgFinish: String,
    val wsEntries: Int,
    val wsWins: Int,
    val wsTop5: Int,
    val wsAvgStart: String,
    val wsAvgFinish: String
)
