/*
 * Maximizes whichever card occupies the replay bottom slot by copying that slot's id into the
 * shared maximized-card state on each tap.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class MaximizeReplayBottomCardTap(
    private val replayBottomCardId: MutableState<String?>,
    private val maximizedCardId: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The slot id is read at tap time, so a null slot clears maximization.
        detectTapGestures(
            onTap = { _ -> maximizedCardId.value = replayBottomCardId.value }
        )
    }
}
