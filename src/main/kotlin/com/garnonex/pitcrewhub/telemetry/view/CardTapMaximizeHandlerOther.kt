/*
 * Turns a double tap on a card into maximizing that card by writing its id into shared state.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CardTapMaximizeHandlerOther(
    private val isLayoutEditingMode: MutableState<Boolean>,
    private val cardId: String,
    private val maximizedCardId: MutableState<String>
) {
    suspend operator fun invoke(pointerInput: PointerInputScope) {
        // Single taps do nothing here, and while editing mode is on no tap detection is set up at
        // all.
        if (!isLayoutEditingMode.value) pointerInput.detectTapGestures(onDoubleTap = { maximizedCardId.value = cardId })
    }
}
