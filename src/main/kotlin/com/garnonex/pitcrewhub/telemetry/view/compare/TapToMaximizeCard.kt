/*
 * Double-tapping the area writes this card's cardType into the shared maximizedCardId state;
 * single taps are left unhandled.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectMaximizeTap(
    cardType: String,
    maximizedCardId: MutableState<String?>
) {
    detectTapGestures(onDoubleTap = {
        maximizedCardId.value = cardType
    })
}
