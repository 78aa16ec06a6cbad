/*
 * Clears the shared maximized-card id whenever the element this handler is attached to is tapped,
 * so no card stays maximized.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class ClearMaximizedCardTap(
    private val maximizedCardId: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Tapping when nothing is maximized just writes null again.
        detectTapGestures(
            onTap = { _ -> maximizedCardId.value = null }
        )
    }
}
