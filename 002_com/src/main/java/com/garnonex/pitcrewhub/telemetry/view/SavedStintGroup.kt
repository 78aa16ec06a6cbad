/*
 * Holds a list of saved laps together with their stint number, track, car, start time and best lap
 * time.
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
