/*
 * Holds the track map's data as Compose snapshot state, so any composable that reads these lists
 * or values recomposes when they change.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the track-map state.
 */
class TrackMapState {
	val trackPoints = mutableStateListOf<MapDataPoint>()
	val currentLapPoints = mutableStateListOf<MapDataPoint>()

	var prevLap by mutableStateOf(-1)
	var recordedLapLengthMeters by mutableStateOf(0f)
}
