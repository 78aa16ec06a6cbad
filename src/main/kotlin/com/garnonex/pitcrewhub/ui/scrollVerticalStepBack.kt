/*
 * Animates verticalScrollState backward by one negated scrollStep, the reverse of
 * scrollVerticalStep.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy

suspend fun scrollVerticalStepBack(
    verticalScrollState: ScrollableState,
    scrollStep: Float
) {
    verticalScrollState.animateScrollBy(-scrollStep)
}
