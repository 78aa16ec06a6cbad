/*
 * Negates scrollStep and animates horizontalScrollState by it, so a positive step scrolls back
 * toward the start.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy

suspend fun scrollHorizontalStepBack(
    horizontalScrollState: ScrollableState,
    scrollStep: Float
) {
    horizontalScrollState.animateScrollBy(-scrollStep)
}
