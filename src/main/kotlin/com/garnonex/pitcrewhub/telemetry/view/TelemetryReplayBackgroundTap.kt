/*
 * Adds a double-tap gesture that sets the shared maximized card id to null, the same state that
 * tapToMaximizeCard sets; single taps do nothing.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.clearMaximizedOnTap(maximizedCardId: MutableState<String?>): Modifier = this
	.pointerInput(Unit) {
		detectTapGestures(
			onDoubleTap = {
				maximizedCardId.value = null
			}
		)
	}
