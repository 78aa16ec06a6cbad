/*
 * Has the same double-tap-to-maximize behaviour as MaximizeCardOnTap. Outside layout editing, a
 * double tap on the card sets maximizedCardId to its id.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class MaximizeCardOnTap2(
    private val isLayoutEditingMode: MutableState<Boolean>,
    private val cardId: String,
    private val maximizedCardId: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!isLayoutEditingMode.value) {
            detectTapGestures(
                onDoubleTap = {
                    maximizedCardId.value = cardId
                }
            )
        }
    }
}
