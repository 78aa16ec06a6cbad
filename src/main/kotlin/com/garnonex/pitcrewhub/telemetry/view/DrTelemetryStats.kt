/*
 * Holds an immutable snapshot of a driver's rating figures, recent rating change, history entries,
 * cache origin and any error, with defaults describing a driver at rating 1.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.auth.SonyAuthService

data class DrTelemetryStats(
    val driverName: String = "Driver",
    val driverRating: Int = 1,
    val drPointRatio: Float = 0f,
    val preciseDr: Int = 0,
    val nextRankTarget: Int = 0,
    val pointsMissing: Int = 0,
    val drChange: Int? = null,
    val isTodayChange: Boolean = false,
    val historicalStats: List<SonyAuthService.StatEntry> = emptyList(),
    val cacheSourceLabel: String = "Cached",
    val cacheTimestamp: Long = 0L,
    val errorMessage: String? = null
)
