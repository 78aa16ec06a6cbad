/*
 * Adds a double-tap gesture that writes this card's id into the shared maximized-card state; its
 * body matches tapToMaximizeCard.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.tapToMaximizeCardSecond(
	cardId: String,
	maximizedCardId: MutableState<String?>
): Modifier = this.pointerInput(cardId) {
	detectTapGestures(
		onDoubleTap = {
			maximizedCardId.value = cardId
		}
	)
}
