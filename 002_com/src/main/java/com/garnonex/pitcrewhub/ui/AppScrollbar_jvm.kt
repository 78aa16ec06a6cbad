/*
 * Wraps the desktop Compose scrollbars so each bar the app draws takes its look from
 * AppScrollbarDefaults.style(); overloads cover both orientations over either a ScrollState or a
 * LazyListState, and the caller places the bar beside the content it scrolls.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// AppScrollbar_jvm.kt — Desktop scrollbar composables (org.jetbrains.compose.foundation)

@Composable
fun AppVerticalScrollbar(scrollState: ScrollState, modifier: Modifier = Modifier) {
    // The bar tracks only content that was given this same ScrollState, for example through
    // verticalScroll; rememberScrollbarAdapter keeps one adapter per state across recompositions.
    VerticalScrollbar(
        adapter  = rememberScrollbarAdapter(scrollState),
        modifier = modifier,
        style    = AppScrollbarDefaults.style(),
    )
}

@Composable
fun AppVerticalScrollbar(lazyListState: LazyListState, modifier: Modifier = Modifier) {
    // The lazy-list adapter sizes its thumb from the items currently laid out rather than from a
    // fixed content height.
    VerticalScrollbar(
        adapter  = rememberScrollbarAdapter(lazyListState),
        modifier = modifier,
        style    = AppScrollbarDefaults.style(),
    )
}

@Composable
fun AppHorizontalScrollbar(scrollState: ScrollState, modifier: Modifier = Modifier) {
    // Pairs with horizontalScroll on content that uses this same state.
    HorizontalScrollbar(
        adapter  = rememberScrollbarAdapter(scrollState),
        modifier = modifier,
        style    = AppScrollbarDefaults.style(),
    )
}

@Composable
fun AppHorizontalScrollbar(lazyListState: LazyListState, modifier: Modifier = Modifier) {
    HorizontalScrollbar(
        adapter  = rememberScrollbarAdapter(lazyListState),
        modifier = modifier,
        style    = AppScrollbarDefaults.style(),
    )
}
