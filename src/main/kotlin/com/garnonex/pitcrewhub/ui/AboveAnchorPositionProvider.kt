/*
 * Places a popup centered above its anchor, kept horizontally inside the window, and drops it
 * below the anchor when it does not fit above.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Positions a popup above an anchor element, centered horizontally, with a gap.
 */
internal class AboveAnchorPositionProvider(
    private val gapPx: Int
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // Example: anchor left 100 width 40, popup width 80 gives x 80; in a 1000-wide window the
        // range is 0..920. A popup wider than the window gets x 0.
        val x = (anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2)
            .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))

        val aboveY = anchorBounds.top - popupContentSize.height - gapPx
        // Only x is clamped, so the fallback below the anchor can run past the window bottom.
        val y = if (aboveY >= 0) {
            aboveY
        } else {
            // Fallback to below if there's not enough room above.
            (anchorBounds.bottom + gapPx)
        }

        return IntOffset(x, y)
    }
}
