/*
 * Animates verticalScrollState forward by three steps, so a scrollStep of 40f scrolls 120 pixels.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy

suspend fun scrollVerticalPage(
    verticalScrollState: ScrollableState,
    scrollStep: Float
) {
    verticalScrollState.animateScrollBy(scrollStep * 3.0f)
}
