package com.garnonex.pitcrewhub

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

/**
 * Animates the given scroll state 150 pixels back toward its start.
 */
suspend fun scrollBackward(scrollState: ScrollState) {
    scrollState.animateScrollBy(-150f)
}
