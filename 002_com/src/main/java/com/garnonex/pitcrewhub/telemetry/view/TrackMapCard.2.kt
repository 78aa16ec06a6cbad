/*
 * Draws the body of the telemetry track map inside a constraint-aware box, or a placeholder when
 * no points have been recorded. It finds the bounding box of the recorded points and passes that,
 * the remembered paths and the shared zoom and pulse state to drawTrackMap inside a Canvas. The
 * zoom buttons write the same zoomLevel state that the draw call reads. The header changes
 * isTrackInfoExpanded and increments expandTimerKey each time it opens the panel. If no track is
 * known, a prompt sets showLayoutPicker and the legend shows the map's size.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

// Content of the track map box: the drawn map with its zoom controls, the expandable
// track info panel or the layout picker prompt, and the legend.

@Composable
internal fun BoxWithConstraintsScope.trackMapCardBox(
    trackPoints: SnapshotStateList<MapDataPoint>,
    displayTrack: TrackMetadata?,
    positionX: Float,
    positionZ: Float,
    currentLapPoints: SnapshotStateList<MapDataPoint>,
    currentCorners: List<CornerMetric>,
    referenceCorners: List<CornerMetric>,
    zoomLevel: MutableState<Float>,
    pulseRadius: State<Float>,
    isTrackInfoExpanded: MutableState<Boolean>,
    expandTimerKey: MutableState<Int>,
    showLayoutPicker: MutableState<Boolean>,
    userSelectedTrack: MutableState<TrackMetadata?>
) {
    // With no points the bounds are never computed, so the sentinel values below cannot reach the
    // ranges or the drawing.
    if (trackPoints.isEmpty()) {
        Text("Drive to map circuit...", color = Color.Gray, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    } else {
        // The sentinels make the first point set both the minimum and the maximum. The lower seed
        // is -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float, not the most
        // negative one.
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var minZ = Float.MAX_VALUE; var maxZ = -Float.MAX_VALUE
        // One pass over every point gives both extremes. For example, x values 10, 40 and 25 give
        // minX 10 and maxX 40.
        trackPoints.forEach { p -> if (p != null) { if (p.x < minX) minX = p.x; if (p.x > maxX) maxX = p.x; if (p.z < minZ) minZ = p.z; if (p.z > maxZ) maxZ = p.z } }
        // Continuing the example, rangeX is 40 - 10 = 30. A single point, or points on one line,
        // gives a range of 0.
        val rangeX = maxX - minX
        val rangeZ = maxZ - minZ

        // remember keeps the same Path instances across recompositions, so every draw call
        // receives the same objects instead of new ones.
        val trackPath = remember { Path() }
        val lapPath = remember { Path() }
        val accelPath = remember { Path() }
        val brakePath = remember { Path() }
        val coastPath = remember { Path() }
        // The text measurer is remembered here because it cannot be created inside the Canvas
        // lambda. It is then passed on for drawing text.
        val textMeasurer = rememberTextMeasurer()

        // The Canvas fills the box. Its DrawScope is passed explicitly as drawScope so that
        // drawTrackMap can draw into it.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawTrackMap(
                rangeX = rangeX, rangeZ = rangeZ, positionX = positionX, positionZ = positionZ,
                minX = minX, minZ = minZ, trackPoints = trackPoints, trackPath = trackPath,
                currentLapPoints = currentLapPoints, accelPath = accelPath, brakePath = brakePath,
                coastPath = coastPath, currentCorners = currentCorners, referenceCorners = referenceCorners,
                textMeasurer = textMeasurer, zoomLevel = zoomLevel, pulseRadius = pulseRadius,
                drawScope = this
            )
        }

        // Floating zoom controls overlaid on the top-end of the canvas
        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 8.dp, y = (-8).dp)
                .background(Color(0x88000000), RoundedCornerShape(8.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each tap adds 0.5, capped at 15. For example, 14.8 goes to 15.3, which is clamped to
            // 15.
            IconButton(onClick = { zoomLevel.value = (zoomLevel.value + 0.5f).coerceAtMost(15f) }) {
                Icon(Icons.Default.Add, contentDescription = "Zoom In", tint = Color.White)
            }
            // Each tap subtracts 0.5, with a floor of 1. For example, 1.2 goes to 0.7, which is
            // clamped to 1, so the map is never zoomed out past its base scale.
            IconButton(onClick = { zoomLevel.value = (zoomLevel.value - 0.5f).coerceAtLeast(1f) }) {
                Icon(Icons.Default.Remove, contentDescription = "Zoom Out", tint = Color.White)
            }
        }

        // A known track gets the collapsible info header. Otherwise the layout prompt and the
        // legend are shown.
        if (displayTrack != null) {
            Row(modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = (-8).dp, y = (-8).dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF0F172A).copy(alpha = 0.88f))
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable {
                    // A tap on the row only opens the panel. A tap while the panel is already open
                    // changes nothing and leaves expandTimerKey as it is.
                    if (!isTrackInfoExpanded.value) {
                        isTrackInfoExpanded.value = true
                        expandTimerKey.value += 1
                    }
                }
                .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The arrow has its own clickable, so taps on it toggle the panel both ways. The
                // row's handler above can only expand it.
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(4.dp))
                        .clickable {
                            // The key is incremented after the toggle, and only when the result is
                            // open. Each opening therefore gives a new key value, and closing
                            // leaves the key unchanged.
                            isTrackInfoExpanded.value = !isTrackInfoExpanded.value
                            if (isTrackInfoExpanded.value) {
                                expandTimerKey.value += 1
                            }
                        }
                        .padding(2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The arrow points up while the panel is expanded, to show that a tap will
                    // collapse it.
                    Icon(
                        imageVector = if (isTrackInfoExpanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = if (isTrackInfoExpanded.value) "Collapse Track Info" else "Expand Track Info",
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF38BDF8)
                    )
                }
                // The panel slides and fades horizontally, so the row grows to the right of the
                // arrow.
                AnimatedVisibility(
                    visible = isTrackInfoExpanded.value,
                    enter = fadeIn() + expandHorizontally(),
                    exit = fadeOut() + shrinkHorizontally()
                ) {
                    // The AnimatedVisibility scope is passed along with the picker and selection
                    // states.
                    trackMapLayoutPicker(showLayoutPicker, displayTrack, userSelectedTrack, this)
                }
            }
        } else {
            // This prompt only sets showLayoutPicker to true. Nothing in this composable sets it
            // back to false.
            Row(modifier = Modifier
                .align(Alignment.TopStart)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF0F172A).copy(alpha = 0.75f))
                .clickable { showLayoutPicker.value = true }
                .pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Select Track Layout ▼", color = Color(0xFFFBBF24), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            
            // Bottom legend, shown only when no track is selected
            Row(
                modifier = Modifier.align(Alignment.BottomStart).padding(bottom = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TrackMapLegend()
                // toInt truncates toward zero, so a range of 312.7 is shown as 312m.
                Text("${rangeX.toInt()}m x ${rangeZ.toInt()}m", color = Color.LightGray.copy(alpha = 0.5f), fontSize = 9.sp)
            }
        }
    }
}
