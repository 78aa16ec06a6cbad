/*
 * Maps pointer movement over a DR line chart to the data point under the cursor. Each event either
 * clears both states (exit, no change, pointer outside the plot, or no data) or recomputes the
 * plot rectangle from fixed dp paddings and the current size, then picks an index and its
 * on-screen position. The vertical position uses calculatePreciseDr normalised by displayMin and
 * range and clamped to the plot, so the marker lines up with the drawn line.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.auth.SonyAuthService
import kotlin.math.abs
import kotlin.math.roundToInt

suspend fun AwaitPointerEventScope.trackHover(
    effectiveData: List<SonyAuthService.StatEntry>,
    displayMin: Float,
    range: Float,
    pointerInput: PointerInputScope,
    hoveredIndex: MutableState<Int?>,
    hoveredOffset: MutableState<Offset?>
) {
    // No exit condition; the loop ends only when the enclosing coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        val isExit = event.type == PointerEventType.Exit
        val change = event.changes.firstOrNull()
        if (isExit || change == null) {
            hoveredIndex.value = null
            hoveredOffset.value = null
        } else {
            val position = change.position
            val totalWidth = pointerInput.size.width.toFloat()
            val totalHeight = pointerInput.size.height.toFloat()

            val leftPadding = 56.dp.toPx()
            val rightPadding = 16.dp.toPx()
            val topPadding = 24.dp.toPx()
            val bottomPadding = 26.dp.toPx()

            // The 10 px floor keeps the divisions below positive on very small layouts.
            val graphWidth = (totalWidth - leftPadding - rightPadding).coerceAtLeast(10f)
            val graphHeight = (totalHeight - topPadding - bottomPadding).coerceAtLeast(10f)

            // Ignore the pointer when it is well outside the horizontal plot area
            if (position.x < (leftPadding - 10f) || position.x > (totalWidth - rightPadding + 10f)) {
                hoveredIndex.value = null
                hoveredOffset.value = null
            } else if (effectiveData.isEmpty()) {
                hoveredIndex.value = null
                hoveredOffset.value = null
            } else {
                if (effectiveData.size <= 1) {
                    // A lone point sits at the horizontal centre and is hovered only within a 50
                    // px Manhattan distance of the cursor.
                    val pointX = leftPadding + graphWidth / 2f
                    val drVal = calculatePreciseDr(effectiveData[0].driver_rating, effectiveData[0].dr_point_ratio)
                    // Example: displayMin 1000, range 2000 and DR 2500 give 0.75, so the point
                    // sits a quarter of graphHeight below the top padding.
                    val normalizedY = ((drVal - displayMin) / range).coerceIn(0f, 1f)
                    val pointY = topPadding + graphHeight - (normalizedY * graphHeight)
                    val dist = abs(position.x - pointX) + abs(position.y - pointY)
                    if (dist < 50f) {
                        hoveredIndex.value = 0
                        hoveredOffset.value = Offset(pointX, pointY)
                    } else {
                        hoveredIndex.value = null
                        hoveredOffset.value = null
                    }
                } else {
                    // Snap to the data point nearest to the cursor along the x axis
                    val cursorX = position.x - leftPadding
                    val fraction = (cursorX / graphWidth).coerceIn(0f, 1f)
                    // Example: 5 points, graphWidth 400 and cursorX 130 give fraction 0.325, times
                    // 4 is 1.3, which rounds to index 1.
                    val closestIdx = (fraction * (effectiveData.size - 1)).roundToInt().coerceIn(0, effectiveData.size - 1)

                    val drVal = calculatePreciseDr(effectiveData[closestIdx].driver_rating, effectiveData[closestIdx].dr_point_ratio)
                    // The marker x comes from the index rather than the cursor, so the highlight
                    // snaps onto the data point.
                    val ptX = leftPadding + (closestIdx.toFloat() / (effectiveData.size - 1).toFloat() * graphWidth)
                    val normalizedY = ((drVal - displayMin) / range).coerceIn(0f, 1f)
                    val ptY = topPadding + graphHeight - (normalizedY * graphHeight)

                    hoveredIndex.value = closestIdx
                    hoveredOffset.value = Offset(ptX, ptY)
                }
            }
        }
    }
}
