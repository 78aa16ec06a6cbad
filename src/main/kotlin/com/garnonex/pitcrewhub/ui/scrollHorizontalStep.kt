/*
 * Animates horizontalScrollState forward by scrollStep pixels and suspends until the animation
 * ends.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy

suspend fun scrollHorizontalStep(
    horizontalScrollState: ScrollableState,
    scrollStep: Float
) {
    horizontalScrollState.animateScrollBy(scrollStep)
}
