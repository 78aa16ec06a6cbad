/*
 * Bundles a stint's saved laps with its number, track, car, start date and best lap time.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity

data class SavedStintGroup(
    val stintNumber: Int,
    val trackName: String,
    val carName: String,
    val startDate: Long,
    val laps: List<SavedLapEntity>,
    val bestLapTimeMillis: Int
)
