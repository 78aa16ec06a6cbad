/*
 * Turns a press and drag on a chart into an index into data, updating selectedIndex while any
 * pointer stays down.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitTrendLineTap(
    data: List<Pair<String, Int?>>,
    selectedIndex: MutableState<Int?>,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        val padX = 16f
        // Plot width leaves 16px padding on each side, and the floor of 1 prevents dividing by
        // zero.
        val chartW = (size.width.toFloat() - padX * 2).coerceAtLeast(1f)

        fun updateSelection(xPos: Float) {
            if (data.size <= 1) {
                // With a single point a tap toggles its selection
                selectedIndex.value = if (selectedIndex.value == 0) null else 0
                return
            }
            val frac = ((xPos - padX).coerceIn(0f, chartW) / chartW)
            // Example: width 232 gives chartW 200; with 5 points, a tap at x 116 gives frac 0.5
            // and index 2.
            val idx = (frac * (data.size - 1)).toInt().coerceIn(0, data.size - 1)
            selectedIndex.value = idx
        }
        updateSelection(down.position.x)
        do {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull() ?: break
            if (change.pressed) {
                // Drags only move the selection with several points, so a single-point toggle is
                // not repeated while the pointer is held.
                if (data.size > 1) updateSelection(change.position.x)
                change.consume()
            }
        } while (event.changes.any { it.pressed })
    }
}
