/*
 * Maximizes the track map card: each tap on the attached element writes its fixed id into the
 * shared maximized-card state.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class MaximizeTrackMapTap(
    private val maximizedCardId: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Tapping again while the map is already maximized just rewrites the same id.
        detectTapGestures(
            onTap = { _ -> maximizedCardId.value = "track_map" }
        )
    }
}
