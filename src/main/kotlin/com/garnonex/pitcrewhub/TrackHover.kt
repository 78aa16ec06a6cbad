package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Keeps isHovered in step with pointer Enter and Exit events and ignores all others; the loop
 * never returns, so it runs until its coroutine is cancelled.
 */
suspend fun AwaitPointerEventScope.trackHover(isHovered: MutableState<Boolean>) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Enter) {
            isHovered.value = true
        } else if (event.type == PointerEventType.Exit) {
            isHovered.value = false
        }
    }
}
