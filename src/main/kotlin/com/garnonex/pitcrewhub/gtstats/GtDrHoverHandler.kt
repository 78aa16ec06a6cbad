/*
 * Wraps trackHover in a PointerInputEventHandler that a chart can attach to its pointer input, so
 * hover tracking writes the hovered index and point position into the caller's states.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.garnonex.pitcrewhub.auth.SonyAuthService

fun hoverHandler(
    effectiveData: List<SonyAuthService.StatEntry>,
    displayMin: Float,
    range: Float,
    hoveredIndex: MutableState<Int?>,
    hoveredOffset: MutableState<Offset?>
): PointerInputEventHandler {
    return PointerInputEventHandler {
        // The outer scope is captured because trackHover reads its size from inside the nested
        // event scope.
        val pointerInput = this
        pointerInput.awaitPointerEventScope {
            trackHover(effectiveData, displayMin, range, pointerInput, hoveredIndex, hoveredOffset)
        }
    }
}
