/*
 * Handles the pointer input for dragging one dashboard card by running awaitCardDrag inside a
 * pointer event scope. The handler holds nothing of its own: the card id, the coordinate maps for
 * cards and rows, the mutable row layout, a coroutine scope and the shared drag and hover states
 * are all passed unchanged to that call.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope

private class CardDragPointerHandler(
    private val cardId: String,
    private val cardCoordinates: Map<String, LayoutCoordinates>,
    private val rowCoordinates: Map<Int, LayoutCoordinates>,
    private val layoutRows: SnapshotStateList<SnapshotStateList<String>>,
    private val coroutineScope: CoroutineScope,
    private val draggedCardIdState: MutableState<String>,
    private val dragOffsetState: MutableState<Offset>,
    private val dashboardCoordinatesState: MutableState<LayoutCoordinates?>,
    private val hoveredRowIndexState: MutableState<Int>,
    private val hoveredCardIndexState: MutableState<Int>
) : PointerInputEventHandler {
    /**
     * Runs as a suspending block on the PointerInputScope and returns only when awaitCardDrag
     * returns.
     */
    override suspend fun PointerInputScope.invoke() {
        // awaitCardDrag is called inside awaitPointerEventScope so that it can suspend while
        // waiting for pointer events.
        awaitPointerEventScope {
            awaitCardDrag(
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
}
