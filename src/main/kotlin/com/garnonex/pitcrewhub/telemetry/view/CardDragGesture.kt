/*
 * Turns a press-and-drag on one dashboard card into a reorder of a shared grid of card ids, held
 * as rows in layoutRows. Both detectCardDrag overloads follow the same path: wait for a press, add
 * the pointer's movement to dragOffset, and on each move compare the card's moved center, in
 * dashboard coordinates, with the measured rects of rows and cards to publish a hovered row and
 * slot. On release, the last hovered pair is the drop target: the card moves, a full target row
 * hands one of its cards back to the source slot, empty rows are removed, and saving is launched
 * on coroutineScope. The MutableState holders are shared with the caller and are cleared after
 * every gesture, whether it is committed or cancelled.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import com.garnonex.pitcrewhub.DashboardLayoutMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue
import kotlin.math.abs
import kotlin.math.min

/**
 * Picks the target row by horizontal distance from the dragged card's center, and the slot inside
 * that row by vertical order. Row capacity depends on dashboardLayoutMode and on the total card
 * count. It loops until its coroutine is cancelled, handling one press per outer iteration.
 */
suspend fun AwaitPointerEventScope.detectCardDrag(
    cardId: String,
    cardCoordinates: Map<String, LayoutCoordinates>,
    rowCoordinates: Map<Int, LayoutCoordinates>,
    columnLists: List<List<String>>,
    layoutRows: SnapshotStateList<SnapshotStateList<String>>,
    coroutineScope: CoroutineScope,
    draggedCardId: MutableState<String?>,
    dragOffset: MutableState<Offset>,
    dashboardCoordinates: MutableState<LayoutCoordinates?>,
    hoveredRowIndex: MutableState<Int?>,
    hoveredCardIndex: MutableState<Int?>,
    dashboardLayoutMode: State<DashboardLayoutMode>
) {
    while (true) {
        // requireUnconsumed = false lets a drag start even when another handler has already
        // consumed the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        draggedCardId.value = cardId
        dragOffset.value = Offset.Zero

        val pointerId = down.id
        // Becomes false only when the tracked pointer drops out of the event stream, so such a
        // gesture skips the commit but still reaches the reset at the end.
        var isDropValid = true

            // Dragging loop
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.find { it.id == pointerId }
                // The pointer that started the drag is missing from this event, so the drop is
                // abandoned rather than committed.
                if (change == null) {
                    isDropValid = false
                    break
                }
                // Release ends the inner loop and falls through to the commit, which uses whatever
                // hover target was last published.
                if (!change.pressed) {
                    break
                }

                val dragDelta = change.position - change.previousPosition
                // Events without movement neither consume the change nor recompute the hover
                // target.
                if (dragDelta != Offset.Zero) {
                    change.consume()
                    // The offset is cumulative from the press, so the card's layout origin plus
                    // this offset gives its visual position. For example, moves of (5,0) and
                    // (3,-2) give (8,-2).
                    dragOffset.value = dragOffset.value + dragDelta

                    val dashCoords = dashboardCoordinates.value
                    val draggedCardCoords = cardCoordinates[cardId]
                    // Hover is recomputed only when the dashboard and this card are both attached.
                    // Otherwise the previous hover values stay in place.
                    if (dashCoords != null && dashCoords.isAttached && draggedCardCoords != null && draggedCardCoords.isAttached) {
                        val draggedOriginalPos = dashCoords.localPositionOf(draggedCardCoords, Offset.Zero)
                        val draggedWidth = draggedCardCoords.size.width.toFloat()
                        val draggedHeight = draggedCardCoords.size.height.toFloat()
                        // Example: the card's origin is (100,40), the offset is (30,0) and the
                        // size is 200x80, so the center is (230,80).
                        val draggedCenter =
                            draggedOriginalPos + dragOffset.value + Offset(
                                draggedWidth / 2f,
                                draggedHeight / 2f
                            )

                        // Rows whose coordinates are detached are dropped from the map, so the
                        // lookups below skip them with continue instead of using stale bounds.
                        val rowRects = rowCoordinates.mapValues { (_, coords) ->
                            if (coords.isAttached) {
                                val rowPos = dashCoords.localPositionOf(coords, Offset.Zero)
                                Rect(
                                    rowPos,
                                    Size(coords.size.width.toFloat(), coords.size.height.toFloat())
                                )
                            } else null
                        }.filterValues { it != null }.mapValues { it.value!! }

                        val cardRects = cardCoordinates.mapValues { (_, coords) ->
                            if (coords.isAttached) {
                                val cardPos = dashCoords.localPositionOf(coords, Offset.Zero)
                                Rect(
                                    cardPos,
                                    Size(coords.size.width.toFloat(), coords.size.height.toFloat())
                                )
                            } else null
                        }.filterValues { it != null }.mapValues { it.value!! }

                        // Determine target row based on horizontal center (via dropThreshold)
                        var bestTarget: Int? = null
                        // Distance is 0 when the center lies inside a row's x-range, otherwise the
                        // gap to the nearer edge. The strict < lets the lower row index win ties.
                        // For example, rows spanning 0..300 and 320..620 with the center at x=310
                        // both measure 10, so row 0 wins.
                        var minHorizontalDistance = Float.MAX_VALUE

                        // Iterates over columnLists indices but reads rects from rowCoordinates,
                        // so only indices present in both can become the target.
                        for (rowIndex in 0 until columnLists.size) {
                            val rect = rowRects[rowIndex] ?: continue
                            val dropThreshold = draggedCenter.x
                            val dXistanceToDropThreshold =
                                if (dropThreshold in rect.left..rect.right) {
                                    0f
                                } else {
                                    minOf(
                                        (dropThreshold - rect.left).absoluteValue,
                                        (dropThreshold - rect.right).absoluteValue
                                    )
                                }
                            if (dXistanceToDropThreshold < minHorizontalDistance) {
                                minHorizontalDistance = dXistanceToDropThreshold
                                bestTarget = rowIndex
                            }
                        }

                        if (bestTarget != null) {
                            // The target slot defaults to the end of the row. The loop takes the
                            // first card whose vertical center lies below the dragged center. The
                            // dragged card's own rect is included when it is in this row.
                            val rowCards: List<String> = layoutRows.getOrNull(bestTarget) ?: emptyList()
                            // Determine target index via vertical midpoint threshold
                            var targetIndexInRow = rowCards.size
                            for (i in rowCards.indices) {
                                val cardId = rowCards[i]
                                val rect = cardRects[cardId] ?: continue
                                // Example: cards with centers at y=50, 150 and 250 and a dragged
                                // center at y=170 give index 2.
                                if (draggedCenter.y < rect.center.y) {
                                    targetIndexInRow = i
                                    break
                                }
                            }
                            // These two values are the whole drop target. The commit below reads
                            // them back instead of recomputing positions.
                            hoveredRowIndex.value = bestTarget
                            hoveredCardIndex.value = targetIndexInRow
                        } else {
                            hoveredRowIndex.value = null
                            hoveredCardIndex.value = null
                        }
                    }
                }
            }

            // COMMIT DROP
            if (isDropValid) {
                // Both values are null after the previous reset, so a press released without
                // movement commits nothing.
                val targetRow = hoveredRowIndex.value
                val targetIndex = hoveredCardIndex.value
                if (targetRow != null && targetIndex != null) {
                    var sourceRow = -1
                    var sourceCol = -1
                    // Locates the card's current row and column by scanning. Nothing is moved if
                    // the id is not found.
                    for (r in layoutRows.indices) {
                        val idx = layoutRows[r].indexOf(cardId)
                        if (idx != -1) {
                            sourceRow = r
                            sourceCol = idx
                            break
                        }
                    }
                    if (sourceRow != -1 && sourceCol != -1) {
                        // Ensure target row exists
                        while (layoutRows.size <= targetRow) {
                            // Pads layoutRows with empty rows so that layoutRows[targetRow]
                            // exists. Any padding rows left empty are removed by the cleanup
                            // below.
                            layoutRows.add(mutableStateListOf())
                        }
                        val sourceRowList = layoutRows[sourceRow]
                        val targetRowList = layoutRows[targetRow]
                        val currentMode = dashboardLayoutMode.value
                        // Capacity grows with the total card count, as a ceiling division by the
                        // column count, with a floor of 2 or 3. Any other mode allows 3.
                        val maxSpacePerRow = when (currentMode) {
                            DashboardLayoutMode.TWO_COLUMNS -> {
                                // Example: with 5 cards, (5+1)/2 = 3 and max(2,3) = 3. With 3
                                // cards, (3+1)/2 = 2, so the capacity is 2.
                                maxOf(2, (layoutRows.flatten().size + 1) / 2)
                            }

                            DashboardLayoutMode.THREE_COLUMNS -> {
                                // Example: with 10 cards, (10+2)/3 = 4. With 7 cards, 9/3 = 3.
                                maxOf(3, (layoutRows.flatten().size + 2) / 3)
                            }

                            else -> 3
                        }

                        if (sourceRow == targetRow) {
                            // Reorder within row
                            sourceRowList.removeAt(sourceCol)
                            // targetIndex was measured with the dragged card still in the row, so
                            // removing it first shifts later slots down by one. For example,
                            // dragging A in [A,B,C] to index 3 becomes index 2 and gives [B,C,A].
                            val finalIndex =
                                if (targetIndex > sourceCol) targetIndex - 1 else targetIndex
                            sourceRowList.add(finalIndex.coerceIn(0, sourceRowList.size), cardId)
                        } else {
                            // Check if target row is full
                            if (targetRowList.size >= maxSpacePerRow) {
                                // Dropping past the end evicts the row's first card; any other
                                // slot evicts its last card. The evicted card then takes the
                                // dragged card's old position.
                                val evictedCard = if (targetIndex >= targetRowList.size) {
                                    targetRowList.removeAt(0)
                                } else {
                                    targetRowList.removeAt(targetRowList.size - 1)
                                }
                                sourceRowList.removeAt(sourceCol)
                                // Example: the target is [X,Y,Z], targetIndex is 1 and the source
                                // is [A,Q]. Z is evicted, the source becomes [Z,Q], and the target
                                // becomes [X,A,Y].
                                sourceRowList.add(sourceCol.coerceIn(0, sourceRowList.size), evictedCard)
                                // The bound is re-checked after the eviction shrank the row, so an
                                // end drop appends at the new size.
                                val insertIdx = if (targetIndex >= targetRowList.size) targetRowList.size else targetIndex
                                targetRowList.add(insertIdx, cardId)
                            } else {
                                // Move to target row
                                sourceRowList.removeAt(sourceCol)
                                targetRowList.add(targetIndex.coerceIn(0, targetRowList.size), cardId)
                            }
                        }
                        
                        // Clean up empty rows
                        for (r in layoutRows.indices.reversed()) {
                            // The loop walks from the last index down, so removing a row never
                            // shifts an index that has not been visited yet.
                            if (layoutRows[r].isEmpty()) {
                                layoutRows.removeAt(r)
                            }
                        }
                        // launch hands the save to coroutineScope, so the pointer loop continues
                        // without waiting for it.
                        coroutineScope.launch {
                            saveLayoutRows(layoutRows)
                        }
                    }
                }
            }

            // Runs after every gesture, committed or cancelled, so the next press starts with no
            // dragged card, a zero offset and no hover target.
            draggedCardId.value = null
            dragOffset.value = Offset.Zero
            hoveredRowIndex.value = null
            hoveredCardIndex.value = null
        }
    }

/**
 * Detects and handles drag gestures on a dashboard card.
 *
 * 1. Calculates the **active drag center** by mapping the card's starting position
 *    (in Dashboard coordinates) by the accumulated drag offset.
 * 2. Finds the **target row** based on Y-proximity to row bounds.
 * 3. Finds the **target column** within that row by locating the first card whose horizontal
 *    center is to the right of the drag center (swaps happen when the center crosses the
 *    other card's center).
 */
internal suspend fun AwaitPointerEventScope.detectCardDrag(
    cardId: String,
    cardCoordinates: Map<String, LayoutCoordinates>,
    rowCoordinates: Map<Int, LayoutCoordinates>,
    layoutRows: SnapshotStateList<SnapshotStateList<String>>,
    coroutineScope: CoroutineScope,
    draggedCardIdState: MutableState<String?>,
    dragOffsetState: MutableState<Offset>,
    dashboardCoordinatesState: MutableState<LayoutCoordinates?>,
    hoveredRowIndexState: MutableState<Int?>,
    hoveredCardIndexState: MutableState<Int?>
) {
    while (true) {
        val down = awaitFirstDown(requireUnconsumed = false)

        draggedCardIdState.value = cardId
        dragOffsetState.value = Offset.Zero
        val pointerId = down.id
        // Becomes false only when the tracked pointer disappears. A normal release keeps it true
        // and leads to the commit.
        var dragging = true

        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == pointerId }
            if (change == null) {
                // Pointer vanished: cancel the drag without dropping
                dragging = false
                break
            }
            if (!change.pressed) break

            val dragAmount = change.position - change.previousPosition
            // Zero-movement events skip straight to the next event without consuming the change or
            // recomputing hover.
            if (dragAmount == Offset.Zero) continue
            change.consume()
            dragOffsetState.value += dragAmount

            val parentCoords = dashboardCoordinatesState.value
            val startCoords = cardCoordinates[cardId]

            // Hover is only updated while both the dashboard and the dragged card are attached.
            // Otherwise the last target stays.
            if (parentCoords != null && parentCoords.isAttached &&
                startCoords != null && startCoords.isAttached
            ) {
                val startPosInParent = parentCoords.localPositionOf(startCoords, Offset.Zero)
                // Example: the origin is (100,40), the accumulated offset is (0,90) and the size
                // is 200x80, giving a center of (200,170).
                val startCenter = Offset(
                    x = startPosInParent.x + dragOffsetState.value.x + startCoords.size.width / 2f,
                    y = startPosInParent.y + dragOffsetState.value.y + startCoords.size.height / 2f
                )

                // Detached rows and cards are filtered out, so later lookups miss and are skipped
                // instead of measuring detached layouts.
                val activeRowRects = rowCoordinates.mapValues { (_, coords) ->
                    if (coords.isAttached) {
                        val pos = parentCoords.localPositionOf(coords, Offset.Zero)
                        Rect(pos, Size(coords.size.width.toFloat(), coords.size.height.toFloat()))
                    } else null
                }.filterValues { it != null }.mapValues { it.value!! }

                val activeCardRects = cardCoordinates.mapValues { (_, coords) ->
                    if (coords.isAttached) {
                        val pos = parentCoords.localPositionOf(coords, Offset.Zero)
                        Rect(pos, Size(coords.size.width.toFloat(), coords.size.height.toFloat()))
                    } else null
                }.filterValues { it != null }.mapValues { it.value!! }

                var targetRowIndex: Int? = null
                var minDistY = Float.MAX_VALUE

                for (i in layoutRows.indices) {
                    val rowRect = activeRowRects[i] ?: continue
                    // The distance is 0 inside a row's vertical span, otherwise the gap to the
                    // nearer edge. Strict < keeps the upper row on ties.
                    val d = if (startCenter.y in rowRect.top..rowRect.bottom) {
                        0f
                    } else {
                        min(abs(startCenter.y - rowRect.top), abs(startCenter.y - rowRect.bottom))
                    }
                    if (d < minDistY) {
                        minDistY = d
                        targetRowIndex = i
                    }
                }

                // Dragging well below the last row targets a new row, if there is room for one
                val lastIdx = layoutRows.lastIndex
                // A new row is offered only while there are fewer than 3 rows and the center is
                // more than 20 px below the last row's bottom. It overrides the nearest-row
                // choice.
                if (lastIdx >= 0 && layoutRows.size < 3) {
                    val lastRect = activeRowRects[lastIdx]
                    if (lastRect != null && startCenter.y > (lastRect.bottom + 20f)) {
                        targetRowIndex = layoutRows.size
                    }
                }

                if (targetRowIndex != null) {
                    // A new-row target has no cards to compare against, so the slot is always 0.
                    if (targetRowIndex == layoutRows.size) {
                        hoveredRowIndexState.value = targetRowIndex
                        hoveredCardIndexState.value = 0
                    } else {
                        val targetRowList = layoutRows[targetRowIndex]
                        // The slot defaults to the row's end. It becomes the first card whose
                        // horizontal center lies right of the dragged center. For example, with
                        // centers at x=60, 180 and 300 and the drag center at 200, the slot is 2.
                        var targetColIndex = targetRowList.size

                        for (idx in targetRowList.indices) {
                            val cid = targetRowList[idx]
                            val rect = activeCardRects[cid] ?: continue
                            if (startCenter.x < rect.center.x) {
                                targetColIndex = idx
                                break
                            }
                        }

                        var sourceRowIndex = -1
                        for (i in layoutRows.indices) {
                            if (layoutRows[i].contains(cardId)) {
                                sourceRowIndex = i
                                break
                            }
                        }

                        val isNewRowTarget = (targetRowIndex == layoutRows.size)
                        val isNewRowBlocked = isNewRowTarget && layoutRows.size >= 3

                        if (isNewRowBlocked) {
                            hoveredRowIndexState.value = null
                            hoveredCardIndexState.value = null
                        } else {
                            hoveredRowIndexState.value = targetRowIndex
                            hoveredCardIndexState.value = targetColIndex
                        }
                    }
                } else {
                    hoveredRowIndexState.value = null
                    hoveredCardIndexState.value = null
                }
            }
        }

        // Commits only when the gesture ended with a release. The hover pair holds the last target
        // computed during movement.
        if (dragging) {
            val tRow = hoveredRowIndexState.value
            val tIndex = hoveredCardIndexState.value

            if (tRow != null && tIndex != null) {
                var sRow = -1
                var sCol = -1
                for (i in layoutRows.indices) {
                    val idx = layoutRows[i].indexOf(cardId)
                    if (idx != -1) {
                        sRow = i
                        sCol = idx
                        break
                    }
                }

                if (sRow != -1 && sCol != -1) {
                    // The index one past the last row means a new row. The card leaves its old row
                    // and becomes the sole entry of a new row appended at the end.
                    if (tRow == layoutRows.size) {
                        layoutRows[sRow].removeAt(sCol)
                        layoutRows.add(mutableStateListOf(cardId))
                    } else {
                        val sList = layoutRows[sRow]
                        val tList = layoutRows[tRow]
                        if (sRow == tRow) {
                            sList.removeAt(sCol)
                            // Same-row slots were measured with the card still present, so targets
                            // after its old position move back by one.
                            val finalIndex = if (tIndex > sCol) tIndex - 1 else tIndex
                            sList.add(finalIndex.coerceIn(0, sList.size), cardId)
                        } else {
                            // The capacity is a fixed 3 here. A full row evicts its first card for
                            // an end drop and its last card otherwise, and the evicted card fills
                            // the dragged card's old slot.
                            if (tList.size >= 3) {
                                // Full target row: move one of its cards into the source slot
                                val swappedCard = if (tIndex >= tList.size) {
                                    tList.removeAt(0)
                                } else {
                                    tList.removeAt(tList.lastIndex)
                                }
                                sList.removeAt(sCol)
                                sList.add(sCol.coerceIn(0, sList.size), swappedCard)
                                // The row shrank by one during the eviction, so end drops append
                                // at the reduced size.
                                val insertIdx = if (tIndex >= tList.size) tList.size else tIndex
                                tList.add(insertIdx, cardId)
                            } else {
                                sList.removeAt(sCol)
                                tList.add(tIndex.coerceIn(0, tList.size), cardId)
                            }
                        }
                    }

                    // Reverse order keeps the indices not yet visited valid while empty rows are
                    // removed. This includes a source row emptied by the move.
                    for (i in layoutRows.lastIndex downTo 0) {
                        if (layoutRows[i].isEmpty()) {
                            layoutRows.removeAt(i)
                        }
                    }

                    // Saving runs in its own coroutine so the gesture loop can wait for the next
                    // press straight away.
                    coroutineScope.launch { saveLayoutRows(layoutRows) }
                }
            }
        }

        // Cleared after both committed and cancelled gestures, so a later press with no movement
        // finds no stale drop target.
        draggedCardIdState.value = null
        dragOffsetState.value = Offset.Zero
        hoveredRowIndexState.value = null
        hoveredCardIndexState.value = null
    }
}
