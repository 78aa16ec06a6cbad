/*
 * On a double tap, maximizes whichever card currently fills the compare bottom slot by copying
 * that slot's id into the maximized-card state.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class MaximizeCompareBottomTapHandler(
    private val compareBottomCardIdDelegate: MutableState<String>,
    private val maximizedCardIdDelegate: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The bottom card id is read when the tap happens, not when the handler is built, so later
        // changes to the slot are honoured.
        detectTapGestures(onDoubleTap = { maximizedCardIdDelegate.value = compareBottomCardIdDelegate.value })
    }
}
