/*
 * Wraps the Compose Desktop vertical and horizontal scrollbars in overloads for plain scroll, lazy
 * list and, vertically, lazy grid state, and every overload applies the shared
 * AppScrollbarDefaults style. Each one builds its adapter with rememberScrollbarAdapter, so the
 * adapter survives recomposition. The thumb follows the content only when the caller passes the
 * same state object that drives the scrolled container. The modifier has no default, so callers
 * always set size and placement themselves.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun AppVerticalScrollbar(scrollState: ScrollState, modifier: Modifier) {
    // The adapter turns the scroll state's pixel offset and range into thumb size and position.
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(scrollState),
        modifier = modifier,
        style = AppScrollbarDefaults.style(),
    )
}

@Composable
fun AppVerticalScrollbar(lazyListState: LazyListState, modifier: Modifier) {
    // The lazy list adapter works out thumb size from the visible items, because the full content
    // height is not known ahead of time.
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(lazyListState),
        modifier = modifier,
        style = AppScrollbarDefaults.style(),
    )
}

@Composable
fun AppVerticalScrollbar(lazyGridState: LazyGridState, modifier: Modifier) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(lazyGridState),
        modifier = modifier,
        style = AppScrollbarDefaults.style(),
    )
}

@Composable
fun AppHorizontalScrollbar(scrollState: ScrollState, modifier: Modifier) {
    // The horizontal overloads use the same adapters as the vertical ones.
    HorizontalScrollbar(
        adapter = rememberScrollbarAdapter(scrollState),
        modifier = modifier,
        style = AppScrollbarDefaults.style(),
    )
}

@Composable
fun AppHorizontalScrollbar(lazyListState: LazyListState, modifier: Modifier) {
    HorizontalScrollbar(
        adapter = rememberScrollbarAdapter(lazyListState),
        modifier = modifier,
        style = AppScrollbarDefaults.style(),
    )
}
