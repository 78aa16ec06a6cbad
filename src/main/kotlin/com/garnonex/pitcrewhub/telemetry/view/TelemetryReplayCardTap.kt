/*
 * Adds a double-tap gesture that writes this card's id into the shared maximized-card state.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Keying pointerInput on cardId restarts the tap detector whenever the card id changes.
 */
fun Modifier.tapToMaximizeCard(
	cardId: String,
	maximizedCardId: MutableState<String?>
): Modifier = this.pointerInput(cardId) {
	detectTapGestures(
		onDoubleTap = {
			maximizedCardId.value = cardId
		}
	)
}
