/*
 * Maximizes whichever card sits in the video bottom slot by copying that slot's id into the shared
 * maximized-card state when tapped.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class MaximizeVideoBottomCardTap(
    private val videoBottomCardId: MutableState<String?>,
    private val maximizedCardId: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The slot value is read on each tap, not captured at construction, so a null slot id
        // leaves nothing maximized.
        detectTapGestures(
            onTap = { _ ->
                maximizedCardId.value = videoBottomCardId.value
            }
        )
    }
}
