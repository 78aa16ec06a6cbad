/*
 * Bundles the saved laps of one stint with its track, car, start time and best lap time; every
 * later field defaults to empty, false or null.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

data class SavedStintGroup(
    val stintNumber: Int,
    val trackName: String,
    val carName: String,
    val startDate: Long,
    val laps: List<SavedLapEntity>,
    val bestLapTimeMillis: Int,
    val stintId: String = "",
    val isPersistent: Boolean = false,
    val tireType: String? = null,
    val comment: String? = null,
    val raceId: Long? = null,
    val stintRole: String? = null,
    val customName: String? = null
)
