/*
 * Runs the drag gesture for one card inside a pointer-input block. It opens a single pointer-event
 * scope and passes the card id, the card and row coordinate maps, the editable row layout and all
 * the drag state holders on to trackCardDragEvents.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates

import kotlinx.coroutines.CoroutineScope

/**
 * State is passed as MutableState holders rather than values so the tracking code can write them.
 * Only cardCoordinates is a mutable map here, while rowCoordinates is read-only.
 */
internal suspend fun PointerInputScope.handleCardDrag(
    cardId: String,
    cardCoordinates: MutableMap<String, LayoutCoordinates>,
    rowCoordinates: Map<Int, LayoutCoordinates>,
    layoutRows: SnapshotStateList<SnapshotStateList<String>>,
    coroutineScope: CoroutineScope,
    draggedCardIdState: MutableState<String?>,
    dragOffsetState: MutableState<Offset>,
    dashboardCoordinatesState: MutableState<LayoutCoordinates?>,
    hoveredRowIndexState: MutableState<Int>,
    hoveredCardIndexState: MutableState<Int>
) {
    // awaitPointerEventScope suspends until the tracking call inside it returns, so this function
    // finishes only when that call does.
    awaitPointerEventScope {
        trackCardDragEvents(
            cardId = cardId,
            cardCoordinates = cardCoordinates,
            rowCoordinates = rowCoordinates,
            layoutRows = layoutRows,
            coroutineScope = coroutineScope,
            draggedCardIdState = draggedCardIdState,
            dragOffsetState = dragOffsetState,
            dashboardCoordinatesState = dashboardCoordinatesState,
            hoveredRowIndexState = hoveredRowIndexState,
            hoveredCardIndexState = hoveredCardIndexState
        )
    }
}
