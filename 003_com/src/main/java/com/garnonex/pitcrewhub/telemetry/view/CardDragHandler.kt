/*
 * Hands a card's pointer input to trackCardDrag, inside one awaitPointerEventScope, together with
 * the card id, the card and row coordinate maps, the column lists, the editable layout rows and
 * the shared drag and hover state. The same MutableState and SnapshotStateList objects are passed
 * on, so any change made through them is seen by the caller that owns them.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import com.garnonex.pitcrewhub.DashboardLayoutMode
import kotlinx.coroutines.CoroutineScope

/**
 * Only holds its constructor values so that they can be used later as one pointer-input handler.
 */
internal class CardDragHandler(
    private val cardId: String,
    private val cardCoordinates: Map<String, LayoutCoordinates>,
    private val rowCoordinates: Map<Int, LayoutCoordinates>,
    private val columnLists: List<List<String>>,
    private val layoutRows: SnapshotStateList<SnapshotStateList<String>>,
    private val coroutineScope: CoroutineScope,
    private val draggedCardId: MutableState<String>,
    private val dragOffset: MutableState<Offset>,
    private val dashboardCoordinates: MutableState<LayoutCoordinates?>,
    private val hoveredRowIndex: MutableState<Int>,
    private val hoveredCardIndex: MutableState<Int>,
    private val dashboardLayoutMode: State<DashboardLayoutMode>
) {
    /**
     * Can be called as handler(scope); the call suspends until the trackCardDrag block returns.
     */
    suspend operator fun invoke(pointerInput: PointerInputScope) {
        pointerInput.awaitPointerEventScope { trackCardDrag(cardId, cardCoordinates, rowCoordinates, columnLists, layoutRows, coroutineScope, draggedCardId, dragOffset, dashboardCoordinates, hoveredRowIndex, hoveredCardIndex, dashboardLayoutMode) }
    }
}
