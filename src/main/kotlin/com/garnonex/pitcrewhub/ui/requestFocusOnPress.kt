/*
 * Requests focus from the given requester on each pointer press and leaves the event unconsumed,
 * so other handlers still receive it.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

suspend fun AwaitPointerEventScope.requestFocusOnPress(
    focusRequester: FocusRequester
) {
    while (true) {
        // The Initial pass runs before child elements, so a child consuming the press does not
        // stop focus from moving.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) {
            try {
                focusRequester.requestFocus()
            } catch (_: Exception) {
                // A failed focus request is ignored; keep listening for presses.
            }
        }
    }
}
