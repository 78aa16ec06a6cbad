/*
 * On a double tap, sets the maximized-card state to the fixed id "track_map"; any code that checks
 * for a maximized track map has to use the same literal.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class MaximizeTrackMapTapHandler(
    private val maximizedCardIdDelegate: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onDoubleTap = { maximizedCardIdDelegate.value = "track_map" })
    }
}
