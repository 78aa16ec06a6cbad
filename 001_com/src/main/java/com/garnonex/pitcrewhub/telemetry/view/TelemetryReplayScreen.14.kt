package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the track map card's box: the track canvas, the zoom buttons, and the size legend.

@Composable
private fun BoxWithConstraintsScope.replayTrackMapCardContent(
    fullTrackPoints: List<Offset>,
    currentPosition: Long,
    currentFrameIndex: Int,
    lapDataList: List<LapData>,
    corners: List<Offset>,
    zoomLevel: MutableState<Float>,
    pulseRadius: State<Float>
) {
    // The bounds loop needs at least one point. With an empty list the ranges would come out as
    // negative infinity, so the placeholder text is shown instead.
    if (fullTrackPoints.isEmpty()) {
        Text("No track data...", color = Color.Gray, fontSize = 14.sp)
    } else {
        // Bounding box of the track; the point's y holds the world Z coordinate
        var minX = Float.MAX_VALUE
        // The lower start is -Float.MAX_VALUE, not Float.MIN_VALUE, because Float.MIN_VALUE is the
        // smallest positive float and would be wrong for tracks with negative coordinates.
        var maxX = -Float.MAX_VALUE
        var minZ = Float.MAX_VALUE
        var maxZ = -Float.MAX_VALUE
        for (p in fullTrackPoints) {
            if (p.x < minX) minX = p.x
            if (p.x > maxX) maxX = p.x
            if (p.y < minZ) minZ = p.y
            if (p.y > maxZ) maxZ = p.y
        }
        // A single point, or points in a straight line along one axis, gives a range of 0. For
        // example, x from 10 to 250 gives rangeX 240.
        val rangeX = maxX - minX
        val rangeZ = maxZ - minZ

        // These paths are kept across recompositions, so the canvas reuses the same Path objects
        // rather than allocating new ones each frame.
        val trackPath = remember { Path() }
        val lapPath = remember { Path() }
        val textMeasurer = rememberTextMeasurer()

        Canvas(modifier = Modifier.fillMaxSize()) {
            drawTrackMapCanvas(
                rangeX = rangeX,
                rangeZ = rangeZ,
                currentPosition = currentPosition,
                minX = minX,
                minZ = minZ,
                trackPath = trackPath,
                fullTrackPoints = fullTrackPoints,
                currentFrameIndex = currentFrameIndex,
                lapDataList = lapDataList,
                corners = corners,
                textMeasurer = textMeasurer,
                zoomLevel = zoomLevel,
                pulseRadius = pulseRadius,
                drawScope = this
            )
        }

        // --- Zoom Controls ---
        val onZoomIn: () -> Unit = remember {
            {
                var z by zoomLevel
                // Zoom moves in 0.5 steps and stays between 1.0 and 15.0. For example, 14.8
                // becomes 15.0 on zoom in, and 1.2 becomes 1.0 on zoom out.
                z = (z + 0.5f).coerceAtMost(15.0f)
            }
        }
        val onZoomOut: () -> Unit = remember {
            {
                var z by zoomLevel
                z = (z - 0.5f).coerceAtLeast(1.0f)
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .background(Color(0x88000000), RoundedCornerShape(8.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            IconButton(
                onClick = onZoomIn,
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Zoom In",
                    tint = Color.White
                )
            }
            IconButton(
                onClick = onZoomOut,
            ) {
                Icon(
                    imageVector = Icons.Default.Remove,
                    contentDescription = "Zoom Out",
                    tint = Color.White
                )
            }
        }

        // --- M3-Style Legend (Row) ---
        Row(
            modifier = Modifier.align(Alignment.BottomStart).padding(bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TrackMapLegend()
            Text(
                text = "${rangeX.toInt()}m x ${rangeZ.toInt()}m",
                color = Color.LightGray.copy(alpha = 0.5f),
                fontSize = 9.sp
            )
        }
    }
}
