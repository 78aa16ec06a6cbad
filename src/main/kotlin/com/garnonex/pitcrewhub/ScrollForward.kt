package com.garnonex.pitcrewhub

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

/**
 * Animates the given scroll state 150 pixels forward, away from its start.
 */
suspend fun scrollForward(scrollState: ScrollState) {
    scrollState.animateScrollBy(150f)
}
