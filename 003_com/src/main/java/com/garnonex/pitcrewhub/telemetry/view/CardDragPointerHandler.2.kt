/*
 * Runs a pointer loop that lets one dashboard card be dragged and dropped, either to a new place
 * among the rows or into a new row. Each gesture goes through three steps. First, while the
 * pointer is down, it tracks the drag and records the hovered row and slot in shared Compose
 * state. Second, on release, it moves the card within layoutRows using the last hovered target.
 * Third, it resets all drag state. All positions are compared in the dashboard's coordinate space,
 * so the card, row and dashboard LayoutCoordinates must be kept current by the caller. After a
 * drop, the new layout is saved through persistLayoutRows on the given scope.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min

/**
 * The outer loop has no exit, so the function only stops when its coroutine is cancelled; each
 * pass handles one press, drag and release.
 */
suspend fun AwaitPointerEventScope.handleCardDrag(
    cardId: String,
    cardCoordinates: Map<String, androidx.compose.ui.layout.LayoutCoordinates>,
    rowCoordinates: Map<Int, androidx.compose.ui.layout.LayoutCoordinates>,
    layoutRows: SnapshotStateList<SnapshotStateList<String>>,
    coroutineScope: CoroutineScope,
    draggedCardIdState: MutableState<String?>,
    dragOffsetState: MutableState<Offset>,
    dashboardCoordinatesState: MutableState<androidx.compose.ui.layout.LayoutCoordinates?>,
    hoveredRowIndexState: MutableState<Int?>,
    hoveredCardIndexState: MutableState<Int?>
) {
    while (true) {
        // With requireUnconsumed = false, a press already consumed elsewhere still starts a drag,
        // and the card counts as dragged from the moment of the press, with no movement threshold.
        val down = awaitFirstDown(requireUnconsumed = false)
        draggedCardIdState.value = cardId
        dragOffsetState.value = Offset.Zero
        val pointerId = down.id
        var isDragging = true

        while (true) {
            val event = awaitPointerEvent()
            // Only the pointer that started the gesture is followed; other pointers are ignored.
            val change = event.changes.firstOrNull { it.id == pointerId }
            if (change == null) {
                // Pointer lost: end the drag without dropping
                isDragging = false
                break
            } else if (!change.pressed) {
                // On release, the inner loop ends with isDragging still true, so the drop step
                // uses whatever row and slot were hovered last.
                break
            } else {
                val delta = change.position - change.previousPosition
                // Events with no movement are skipped, so hover targets are recomputed only after
                // an actual move.
                if (delta != Offset.Zero) {
                    change.consume()
                    // The offset sums every delta since the press, so it is the card's total shift
                    // from its laid-out position.
                    dragOffsetState.value += delta

                    // Hit-testing logic
                    val parentCoords = dashboardCoordinatesState.value
                    val startCoords = cardCoordinates[cardId]
                    // If the dashboard or this card has no attached coordinates, the offset still
                    // grows but the hover state keeps its previous values.
                    if (parentCoords != null && parentCoords.isAttached && startCoords != null && startCoords.isAttached) {
                        val startPos = parentCoords.localPositionOf(startCoords, Offset.Zero)
                        val startWidth = startCoords.size.width.toFloat()
                        val startHeight = startCoords.size.height.toFloat()
                        
                        val currentPos = startPos + dragOffsetState.value
                        // Hit testing uses the centre of the moved card's box, not the pointer
                        // position. For example, a card at (100,200) of size 80x40 with offset
                        // (30,-10) gives a centre of (170,210).
                        val cursorCenter = currentPos + Offset(startWidth / 2f, startHeight / 2f)

                        // 1. Row Detection
                        val activeRowRects = rowCoordinates.mapValues { entry ->
                            val coords = entry.value
                            if (coords.isAttached) {
                                val localPos = parentCoords.localPositionOf(coords, Offset.Zero)
                                Rect(localPos, coords.size.toSize())
                            } else null
                        }.filterValues { it != null }.mapValues { it.value!! }

                        var targetRowIndex: Int? = null
                        var minRowDist = Float.MAX_VALUE

                        for (i in 0 until layoutRows.size) {
                            val rRect = activeRowRects[i] ?: continue
                            // The distance is zero inside a row's vertical span; otherwise it is
                            // the distance to the nearer edge. Because the comparison is strict, a
                            // tie goes to the lower row. For example, with rows spanning y 0..100
                            // and 120..220 and a centre at y 110, both distances are 10 and row 0
                            // wins.
                            val distY = if (cursorCenter.y >= rRect.top && cursorCenter.y <= rRect.bottom) {
                                0f
                            } else {
                                min(abs(cursorCenter.y - rRect.top), abs(cursorCenter.y - rRect.bottom))
                            }
                            if (distY < minRowDist) {
                                minRowDist = distY
                                targetRowIndex = i
                            }
                        }

                        // Only allow creating a new row while fewer than 3 rows exist
                        val lastIndex = layoutRows.lastIndex
                        // When fewer than 3 rows exist, a centre more than 20 px below the last
                        // row's bottom targets index layoutRows.size, which means a new row.
                        if (lastIndex >= 0 && layoutRows.size < 3) {
                            val lastRowRect = activeRowRects[lastIndex]
                            if (lastRowRect != null && cursorCenter.y > lastRowRect.bottom + 20f) {
                                targetRowIndex = layoutRows.size // Drop below to create a new row
                            }
                        }

                        // A new-row target is given slot 0, and continue skips card-slot detection
                        // for this event.
                        if (targetRowIndex != null && targetRowIndex == layoutRows.size) {
                            hoveredRowIndexState.value = targetRowIndex
                            hoveredCardIndexState.value = 0
                            continue
                        }

                        if (targetRowIndex != null) {
                            // 2. Card Index Detection within the target row
                            val rowCardsList = layoutRows[targetRowIndex]
                            // The slot defaults to the end of the row. The scan then picks the
                            // first card whose centre lies right of the dragged centre, so the
                            // drop lands before that card.
                            var targetCardIndex = rowCardsList.size

                            val activeCardRects = cardCoordinates.mapValues { entry ->
                                val coords = entry.value
                                if (coords.isAttached) {
                                    val localPos = parentCoords.localPositionOf(coords, Offset.Zero)
                                    Rect(localPos, coords.size.toSize())
                                } else null
                            }.filterValues { it != null }.mapValues { it.value!! }

                            for (i in rowCardsList.indices) {
                                val cid = rowCardsList[i]
                                val r = activeCardRects[cid] ?: continue
                                if (cursorCenter.x < r.center.x) {
                                    targetCardIndex = i
                                    break
                                }
                            }
                            
                            // Source check
                            var sourceRow = -1
                            for (r in 0 until layoutRows.size) {
                                if (layoutRows[r].contains(cardId)) { sourceRow = r; break }
                            }
                            
                            val isNewRow = targetRowIndex == layoutRows.size
                            val isRowLimitExceeded = isNewRow && layoutRows.size >= 3
                            
                            if (!isRowLimitExceeded) {
                                hoveredRowIndexState.value = targetRowIndex
                                hoveredCardIndexState.value = targetCardIndex
                            } else {
                                hoveredRowIndexState.value = null
                                hoveredCardIndexState.value = null
                            }
                        } else {
                            hoveredRowIndexState.value = null
                            hoveredCardIndexState.value = null
                        }
                    }
                }
            }
        }
        
        // --- DROP PHASE ---
        if (isDragging) {
            val tRow = hoveredRowIndexState.value
            val tIndex = hoveredCardIndexState.value
            if (tRow != null && tIndex != null) {
                var sRow = -1; var sCol = -1
                for (r in 0 until layoutRows.size) {
                    val idx = layoutRows[r].indexOf(cardId)
                    if (idx != -1) { sRow = r; sCol = idx; break }
                }
                // If the card is not found in any row, nothing is changed.
                if (sRow != -1 && sCol != -1) {
                    // If dropping in empty space creating a new row
                    if (tRow == layoutRows.size) {
                        layoutRows[sRow].removeAt(sCol)
                        layoutRows.add(mutableStateListOf(cardId))
                    } else {
                        val sList = layoutRows[sRow]
                        val tList = layoutRows[tRow]
                        
                        // In the same row, removing the card shifts later slots left by one, so a
                        // target past the old spot is reduced by one. For example, [A,B,C] with A
                        // dragged to slot 2 (before C) becomes [B,C], then A is inserted at 1,
                        // giving [B,A,C].
                        if (sRow == tRow) {
                            sList.removeAt(sCol)
                            var finalTIndex = tIndex
                            if (tIndex > sCol) finalTIndex--
                            sList.add(finalTIndex.coerceIn(0, sList.size), cardId)
                        } else {
                            // Cross-row swap/shift
                            if (tList.size >= 3) {
                                val evictedCard = if (tIndex >= tList.size) tList.removeAt(0) else tList.removeAt(tList.lastIndex)
                                sList.removeAt(sCol)
                                sList.add(sCol.coerceIn(0, sList.size), evictedCard)
                                
                                val insertIndex = if (tIndex >= tList.size) tList.size else tIndex
                                tList.add(insertIndex, cardId)
                            } else {
                                sList.removeAt(sCol)
                                tList.add(tIndex.coerceIn(0, tList.size), cardId)
                            }
                        }
                    }
                    
                    // Rows are checked from the end so that removals don't shift rows not yet
                    // checked; any row left empty by the move is deleted.
                    for (r in layoutRows.lastIndex downTo 0) {
                        if (layoutRows[r].isEmpty()) layoutRows.removeAt(r)
                    }
                    
                    // The save is launched without waiting, so the gesture loop goes back to
                    // waiting for a press at once.
                    coroutineScope.launch { persistLayoutRows(layoutRows) }
                }
            }
        }
        
        // --- RESET PHASE ---
        draggedCardIdState.value = null
        dragOffsetState.value = Offset.Zero
        hoveredRowIndexState.value = null
        hoveredCardIndexState.value = null
    }
}
