package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.max

private suspend fun runStintDeltaTrend(
	stintBestLapTimeMs: Int,
	latestRawDeltaMs: State<Double?>,
	isDeltaDisabled: MutableState<Boolean>,
	trendState: MutableState<Int>,
) {
	// Don't track trends without a valid stint best to compare against
	if (isDeltaDisabled.value || stintBestLapTimeMs <= 0) {
		trendState.value = 0
		return
	}

	var lastSampleDelta: Double? = latestRawDeltaMs.value
	val history = mutableListOf<Int>()

	while (true) {
		delay(200) // Poll every 200ms

		val currentRawDelta = latestRawDeltaMs.value

		if (lastSampleDelta != null && currentRawDelta != null) {
			val diff = currentRawDelta - lastSampleDelta
			// Ignore wild jumps
			if (abs(diff) < 10000) {
				// -1 (time dropping/improving) counts as Up
				val rawState = when {
					// Changes within ±1 ms count as stable.
					diff > 1.0 -> 1  // Slower
					diff < -1.0 -> -1 // Faster
					else -> 0
				}
				history.add(rawState)
			} else {
				history.add(0)
			}
		} else {
			// Missing samples count as stable so the window still fills every 10 polls.
			history.add(0)
		}

		// Stored even when null, so the sample after a gap also counts as stable.
		lastSampleDelta = currentRawDelta

		// Evaluate every ~2 seconds (10 polls of 200ms)
		if (history.size >= 10) {
			val improves = history.count { it == -1 }
			val worsens = history.count { it == 1 }
			val stable = history.count { it == 0 }

			// Find which condition dominated the last 2 seconds
			val maxVal = max(stable, max(improves, worsens))

			// Ties resolve in branch order, improving before worsening; e.g. 4 improving, 4
			// stable, 2 worsening gives -1.
			val finalState = when (maxVal) {
				improves -> -1
				worsens -> 1
				else -> 0 // Stable only when it strictly dominates
			}

			trendState.value = finalState
			history.clear()
		}
	}
}
