/*
 * Installs a pointer handler that writes the double-tapped card's id into maximized-card state
 * that the caller owns.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Double-tapping a dashboard slot maximizes its card. */
internal suspend fun PointerInputScope.renderSlotTapGestures(
    cardId: String,
    maximizedCardId: MutableState<String?>,
) {
    // Single taps and long presses do nothing here, and a repeat double tap just writes the same
    // id again.
    detectTapGestures(onDoubleTap = { maximizedCardId.value = cardId })
}
