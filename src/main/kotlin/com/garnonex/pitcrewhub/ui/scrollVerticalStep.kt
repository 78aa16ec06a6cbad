/*
 * Animates verticalScrollState forward by one scrollStep in pixels, a third of what
 * scrollVerticalPage moves.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy

suspend fun scrollVerticalStep(
    verticalScrollState: ScrollableState,
    scrollStep: Float
) {
    verticalScrollState.animateScrollBy(scrollStep)
}
