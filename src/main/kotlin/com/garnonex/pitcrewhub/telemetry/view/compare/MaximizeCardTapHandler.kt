/*
 * Double-tap handler that writes its card type into a shared MutableState holding which card is
 * maximized.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Maximizes the given card on double tap
 */
internal class MaximizeCardTapHandler(
    private val cardType: String,
    private val maximizedCardId: MutableState<String?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onDoubleTap is given, so single taps do nothing; a double tap on the card already
        // maximized writes the same value and never clears it.
        detectTapGestures(
            onDoubleTap = {
                maximizedCardId.value = cardType
            }
        )
    }
}
