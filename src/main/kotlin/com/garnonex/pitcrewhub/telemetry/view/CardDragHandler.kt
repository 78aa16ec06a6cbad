/*
 * Wraps one card's drag gesture as a Compose pointer-input handler, whose only work is to call
 * detectCardDrag inside one awaitPointerEventScope. The caller gives it the coordinate maps for
 * cards and rows, the column lists, the editable layout rows, a coroutine scope and the shared
 * drag, hover and layout-mode states. The handler keeps no state of its own beyond these
 * references.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates

import com.garnonex.pitcrewhub.DashboardLayoutMode

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState, State and SnapshotStateList fields are held by reference, not copied, so any
 * writes detectCardDrag makes reach every composable that reads the same objects.
 */
internal class CardDragHandler(
    private val cardId: String,
    private val cardCoordinates: Map<String, LayoutCoordinates>,
    private val rowCoordinates: Map<Int, LayoutCoordinates>,
    private val columnLists: List<List<String>>,
    private val layoutRows: SnapshotStateList<SnapshotStateList<String>>,
    private val coroutineScope: CoroutineScope,
    private val draggedCardId: MutableState<String?>,
    private val dragOffset: MutableState<Offset>,
    private val dashboardCoordinates: MutableState<LayoutCoordinates?>,
    private val hoveredRowIndex: MutableState<Int?>,
    private val hoveredCardIndex: MutableState<Int?>,
    private val dashboardLayoutMode: State<DashboardLayoutMode>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectCardDrag is called inside a single awaitPointerEventScope, so it can await this
        // card's pointer events directly until it returns.
        awaitPointerEventScope {
            detectCardDrag(
                cardId = cardId,
                cardCoordinates = cardCoordinates,
                rowCoordinates = rowCoordinates,
                columnLists = columnLists,
                layoutRows = layoutRows,
                coroutineScope = coroutineScope,
                draggedCardId = draggedCardId,
                dragOffset = dragOffset,
                dashboardCoordinates = dashboardCoordinates,
                hoveredRowIndex = hoveredRowIndex,
                hoveredCardIndex = hoveredCardIndex,
                dashboardLayoutMode = dashboardLayoutMode
            )
        }
    }
}
