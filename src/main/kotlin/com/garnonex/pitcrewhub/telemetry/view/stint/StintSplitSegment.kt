/*
 * Bundles a list of saved laps with a tire type and comment, both nullable.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

import com.garnonex.pitcrewhub.data.SavedLapEntity

data class StintSplitSegment(
    val laps: List<SavedLapEntity>,
    val tireType: String?,
    val comment: String?
)
