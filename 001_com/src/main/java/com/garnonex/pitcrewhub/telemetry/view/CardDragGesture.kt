/*
 * Lets a dashboard card be dragged to a new row and position, and rewrites the shared layout when
 * the pointer lifts. Each press marks the card as dragged. Each movement adds to the drag offset,
 * finds the card's current centre in dashboard coordinates, and picks the nearest row and an
 * insertion index, which are stored in the hovered states. On release the card is moved inside
 * `layoutRows`, and when the target row is full another card is pushed back to the source slot.
 * Empty rows are then dropped and the result is saved. The shared states are cleared after every
 * gesture.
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
import kotlin.math.abs

/**
 * Never returns on its own; each pass of the outer loop handles one press-to-release gesture for
 * this card.
 */
suspend fun AwaitPointerEventScope.awaitCardDrag(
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
        // With `requireUnconsumed = false`, a drag still starts when a child has already consumed
        // the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        draggedCardId.value = cardId
        dragOffset.value = Offset.Zero
        val pointerId = down.id
        // This stays true when the pointer is released, because that path leaves by `break`. It
        // becomes false only when the pointer is lost, so only a normal release reaches the commit
        // block below.
        var dragging = true

        while (dragging) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == pointerId }
            // Losing track of the pointer cancels the drag without committing it
            if (change == null) {
                dragging = false
                break
            }

            // Releasing the pointer ends the drag and commits the hovered position
            if (!change.pressed) {
                break
            }
            // Events without movement are skipped, so the hover targets are not recomputed for
            // them.
            val dragAmount = change.position - change.previousPosition
            if (dragAmount != Offset.Zero) {
                // Consuming the change keeps other pointer handlers from also reacting to this
                // movement.
                change.consume()
                dragOffset.value += dragAmount

                // Track the hovered row and insertion index while dragging
                val parentCoords = dashboardCoordinates.value
                val startCoords = cardCoordinates[cardId]
                // If any needed coordinates are detached, the hover targets keep their previous
                // values for this event.
                if (parentCoords != null && parentCoords.isAttached && startCoords != null && startCoords.isAttached) {
                    val startPos = parentCoords.localPositionOf(startCoords, Offset.Zero)
                    val startWidth = startCoords.size.width.toFloat()
                    val startHeight = startCoords.size.height.toFloat()

                    // The card's layout position, plus the accumulated offset, plus half its size
                    // gives its current centre. For example, a card at (100, 200) sized 80x40 with
                    // offset (30, -10) has its centre at (170, 210).
                    val center = startPos + dragOffset.value + Offset(startWidth / 2f, startHeight / 2f)

                    // Row bounds in dashboard coordinates, keyed by row index; detached rows are
                    // left out.
                    val activeRowRects = rowCoordinates.mapValues { (_, coords) ->
                        if (coords.isAttached) {
                            Rect(
                                offset = parentCoords.localPositionOf(coords, Offset.Zero),
                                size = Size(coords.size.width.toFloat(), coords.size.height.toFloat())
                            )
                        } else null
                    }.filterValues { it != null }.mapValues { it.value!! }

                    val activeCardRects = cardCoordinates.mapValues { (_, coords) ->
                        if (coords.isAttached) {
                            Rect(
                                offset = parentCoords.localPositionOf(coords, Offset.Zero),
                                size = Size(coords.size.width.toFloat(), coords.size.height.toFloat())
                            )
                        } else null
                    }.filterValues { it != null }.mapValues { it.value!! }

                    var targetCol: Int? = null
                    var minDistanceX = Float.MAX_VALUE

                    // Distance is zero when the centre's x lies inside a row, otherwise the gap to
                    // the nearer edge. Because the comparison is a strict `<`, ties go to the
                    // lower index. With rows spanning 0..100 and 120..220 and x = 110, both
                    // distances are 10, so row 0 wins.
                    for (i in 0 until columnLists.size) {
                        val colRect = activeRowRects[i] ?: continue
                        val distX = if (center.x in colRect.left..colRect.right) {
                            0f
                        } else {
                            minOf(abs(center.x - colRect.left), abs(center.x - colRect.right))
                        }
                        if (distX < minDistanceX) {
                            minDistanceX = distX
                            targetCol = i
                        }
                    }

                    if (targetCol != null) {
                        // The insertion index is the first card whose centre lies below the
                        // dragged centre, or the end of the row. With card centres at y 50 and
                        // 150, y = 100 gives 1 and y = 200 gives 2.
                        val colCardsList = layoutRows.getOrNull(targetCol) ?: emptyList()
                        var targetIdx = colCardsList.size
                        for (j in colCardsList.indices) {
                            val r = activeCardRects[colCardsList[j]] ?: continue
                            if (center.y < r.center.y) {
                                targetIdx = j
                                break
                            }
                        }
                        hoveredRowIndex.value = targetCol
                        hoveredCardIndex.value = targetIdx
                    } else {
                        hoveredRowIndex.value = null
                        hoveredCardIndex.value = null
                    }
                }
            }
        }

        if (dragging) {
            val tRow = hoveredRowIndex.value
            val tIndex = hoveredCardIndex.value
            if (tRow != null && tIndex != null) {
                var sRow = -1
                var sCol = -1
                // Finds the row holding the dragged card (`sRow`) and its position in that row
                // (`sCol`).
                for (r in layoutRows.indices) {
                    val idx = layoutRows[r].indexOf(cardId)
                    if (idx != -1) {
                        sRow = r
                        sCol = idx
                        break
                    }
                }
                if (sRow != -1 && sCol != -1) {
                    // Pads the layout with empty rows so the target index exists.
                    while (layoutRows.size <= tRow) {
                        layoutRows.add(mutableStateListOf())
                    }
                    val sList = layoutRows[sRow]
                    val tList = layoutRows[tRow]

                    // For n cards, TWO_COLUMNS allows max(2, ceil(n/2)) per row and THREE_COLUMNS
                    // allows max(3, ceil(n/3)). With 7 cards these give 4 and 3.
                    val capacity = when (dashboardLayoutMode.value) {
                        DashboardLayoutMode.TWO_COLUMNS -> maxOf(2, (layoutRows.flatten().size + 1) / 2)
                        DashboardLayoutMode.THREE_COLUMNS -> maxOf(3, (layoutRows.flatten().size + 2) / 3)
                        else -> 3
                    }

                    if (sRow == tRow) {
                        sList.removeAt(sCol)
                        // Removing the card shifts later indices down by one. A card at 1 dropped
                        // at hover index 3 is inserted at 2, which places it before the card that
                        // was at 3.
                        val finalTIndex = if (tIndex > sCol) tIndex - 1 else tIndex
                        val coerced = finalTIndex.coerceIn(0, sList.size)
                        sList.add(coerced, cardId)
                    } else {
                        if (tList.size >= capacity) {
                            // When dropped past the end, the first card is evicted; otherwise the
                            // last one is. The evicted card takes the source's old slot, so both
                            // rows keep their sizes.
                            val evictedCard = if (tIndex >= tList.size) {
                                tList.removeAt(0)
                            } else {
                                tList.removeAt(tList.lastIndex)
                            }
                            sList.removeAt(sCol)
                            val coercedSrc = sCol.coerceIn(0, sList.size)
                            sList.add(coercedSrc, evictedCard)

                            // After the eviction `tList` is one shorter, so a hover index at or
                            // past its size becomes an append.
                            val insertIndex = if (tIndex >= tList.size) tList.size else tIndex
                            tList.add(insertIndex, cardId)
                        } else {
                            sList.removeAt(sCol)
                            val coerced = tIndex.coerceIn(0, tList.size)
                            tList.add(coerced, cardId)
                        }
                    }

                    // Cleanup empty rows
                    for (r in layoutRows.lastIndex downTo 0) {
                        // Walking from the last row down means each removal cannot shift rows that
                        // have not been checked yet.
                        if (layoutRows[r].isEmpty()) {
                            layoutRows.removeAt(r)
                        }
                    }

                    // Saving runs in a launched coroutine, so the gesture loop does not wait for
                    // the repository; each row is handed over as a plain list.
                    coroutineScope.launch {
                        DashboardLayoutRepository.updateLayoutRows(layoutRows.map { it.toList() })
                    }
                }
            }
        }

        // Reset drag state
        draggedCardId.value = null
        dragOffset.value = Offset.Zero
        hoveredRowIndex.value = null
        hoveredCardIndex.value = null
    }
}
