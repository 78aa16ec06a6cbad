package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedStintEntity

// Orders stints by their earliest lap date, falling back to the stint's creation time.
private class StintStartComparator(
    private val allLapsNow: List<SavedLapEntity>
) : Comparator<SavedStintEntity> {
    override fun compare(a: SavedStintEntity, b: SavedStintEntity): Int {
        // A stint with no laps starts at createdAt. Each comparison rescans every lap.
        val aStart = allLapsNow.filter { it.stintUuid == a.id }.minOfOrNull { it.date } ?: a.createdAt
        val bStart = allLapsNow.filter { it.stintUuid == b.id }.minOfOrNull { it.date } ?: b.createdAt
        return aStart.compareTo(bStart)
    }
}
