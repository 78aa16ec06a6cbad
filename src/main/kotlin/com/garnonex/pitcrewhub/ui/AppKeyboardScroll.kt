/*
 * Adds keyboard scrolling: key-down events are mapped to a pixel offset against the ScrollState
 * and animated in a coroutine. focusable() lets the element hold focus, which it needs to receive
 * keys.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.launch

/**
 * Scrolls with the keyboard: arrow keys by a line, Page Up/Down by a page, Home/End to the ends.
 */
fun Modifier.appKeyboardScroll(scrollState: ScrollState): Modifier = composed {
    val scope = rememberCoroutineScope()
    onKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
        val page = scrollState.viewportSize.toFloat()
        val delta = when (event.key) {
            Key.DirectionDown -> 80f
            Key.DirectionUp -> -80f
            Key.PageDown -> page
            Key.PageUp -> -page
            Key.MoveHome -> -scrollState.value.toFloat()
            // Home and End are relative to the current value: at value 300 of max 1000, Home gives
            // -300 and End gives 700.
            Key.MoveEnd -> (scrollState.maxValue - scrollState.value).toFloat()
            else -> return@onKeyEvent false
        }
        scope.launch { scrollState.animateScrollBy(delta) }
        // Returning true consumes the key; key-up events and unmatched keys return false and pass
        // on to other handlers.
        true
    }.focusable()
}
