/*
 * Holds Compose-observable track map state: two point lists, a previous lap number starting at -1
 * and a recorded lap length starting at zero.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf

class TrackMapState {
    val trackPoints = mutableStateListOf<MapDataPoint>()
    val currentLapPoints = mutableStateListOf<MapDataPoint>()
    var prevLap by mutableStateOf(-1)
    var recordedLapLengthMeters by mutableStateOf(0f)
}
