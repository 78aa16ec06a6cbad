package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Slim vertical slider: an optional label above a vertical track that is drawn from the
// current value and follows vertical drag gestures.
@Composable
private fun SlimVerticalSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    onValueChangeFinished: ((Float) -> Unit)? = null,
    activeColor: Color = Color(0xFF38BDF8).copy(alpha = 0.75f),
    inactiveColor: Color = Color.White.copy(alpha = 0.2f),
    thumbColor: Color = Color.White.copy(alpha = 0.9f),
    label: String? = null
) {
    var isDragging by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .width(11.dp)
            // Swallows clicks so they don't reach the content underneath
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {},
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (label != null) {
            Text(
                text = label,
                modifier = Modifier.padding(bottom = 2.dp),
                color = if (isDragging) Color.White else Color.White.copy(alpha = 0.45f),
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 9.sp,
                softWrap = false,
                maxLines = 1
            )
        }

        Box(
            modifier = Modifier
                .width(11.dp)
                .weight(1f)
                .pointerHoverIcon(PointerIcon.Hand)
                .pointerInput(valueRange) {
                    awaitEachGesture {
                        // Top of the track is the range end, bottom is the range start
                        fun valueAt(y: Float): Float {
                            val span = valueRange.endInclusive - valueRange.start
                            // A zero-height track maps every touch to the range start; touches
                            // above or below the track are clamped to the range ends. With range
                            // 0..100 and height 200, y = 50 gives fraction 0.75, so the value is
                            // 75.
                            val fraction = if (size.height > 0) (1f - y / size.height).coerceIn(0f, 1f) else 0f
                            return valueRange.start + fraction * span
                        }

                        val down = awaitFirstDown()
                        // The press is consumed so parents and siblings do not also react to it.
                        down.consume()
                        isDragging = true
                        var current = valueAt(down.position.y)
                        // A press that lands exactly on the current value fires no onValueChange.
                        if (current != value) {
                            onValueChange(current)
                        }
                        verticalDrag(down.id) { change ->
                            change.consume()
                            current = valueAt(change.position.y)
                            onValueChange(current)
                        }
                        // verticalDrag returns on release or cancellation. Either way the drag
                        // state resets and onValueChangeFinished gets the last value, even if
                        // nothing changed.
                        isDragging = false
                        onValueChangeFinished?.invoke(current)
                    }
                }
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val span = valueRange.endInclusive - valueRange.start
                // An empty or zero-width range pins the fill to the bottom instead of dividing by
                // zero.
                val fraction = if (span > 0f) ((value - valueRange.start) / span).coerceIn(0f, 1f) else 0f
                val trackWidth = 3.dp.toPx()
                val trackLeft = (size.width - trackWidth) / 2f
                val corner = CornerRadius(trackWidth / 2f)

                // The full inactive track is drawn first so the active fill paints over its lower
                // part.
                drawRoundRect(
                    color = inactiveColor,
                    topLeft = Offset(trackLeft, 0f),
                    size = Size(trackWidth, size.height),
                    cornerRadius = corner
                )

                // With fraction 0.75 and height 200, thumbY is 50, and the active fill spans from
                // y = 50 to the bottom.
                val thumbY = size.height * (1f - fraction)
                drawRoundRect(
                    color = activeColor,
                    topLeft = Offset(trackLeft, thumbY),
                    size = Size(trackWidth, size.height - thumbY),
                    cornerRadius = corner
                )

                // The thumb grows while dragging, matching the brighter label above.
                val thumbRadius = (if (isDragging) 5.5.dp else 4.5.dp).toPx()
                drawCircle(
                    color = thumbColor,
                    radius = thumbRadius,
                    center = Offset(size.width / 2f, thumbY)
                )
            }
        }
    }
}
