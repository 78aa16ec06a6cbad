/*
 * On a double tap, sets the shared maximized-card state to null so that no card stays maximized;
 * single taps are not handled.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class ClearMaximizedTapHandler(
    private val maximizedCardIdDelegate: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onDoubleTap = { maximizedCardIdDelegate.value = null })
    }
}
