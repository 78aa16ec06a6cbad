/*
 * On a double tap, marks this handler's card type as the maximized card by writing it into the
 * shared maximized-card state.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class MaximizeCardTapHandler(
    private val cardType: String,
    private val maximizedCardIdDelegate: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Single taps are not handled here, and the write replaces whatever card id was maximized
        // before.
        detectTapGestures(onDoubleTap = { maximizedCardIdDelegate.value = cardType })
    }
}
