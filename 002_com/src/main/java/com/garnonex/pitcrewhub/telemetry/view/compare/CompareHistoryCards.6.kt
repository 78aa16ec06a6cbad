package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun BoxScope.dualPedalHistoryCardContent(
    lap1DataList: List<TelemetryFrame>,
    lap2DataList: List<TelemetryFrame>,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int
) {
    // Background and border use the same 6dp rounded shape, so the border follows the filled
    // corners.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A), RoundedCornerShape(6.dp)).border(1.dp, Color(0x15FFFFFF), RoundedCornerShape(6.dp))) {
        // These four paths are created once and kept across recompositions, so every draw gets the
        // same instances instead of allocating new ones per frame. Whatever a path holds after one
        // draw is still in it when the next draw begins.
        val pathT1 = remember { Path() }
        val pathB1 = remember { Path() }
        val pathT2 = remember { Path() }
        val pathB2 = remember { Path() }

        // The padding keeps plotted lines clear of the border and the legend corners.
        Canvas(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 12.dp)) {
            drawDualPedalCanvas(lap1DataList, lap2DataList, zoomWindowMs, maxDurationMs, lap1FrameIndex, lap2FrameIndex, pathT1, pathB1, pathT2, pathB2, this)
        }

        // Legends for the upper (lap 1) and lower (lap 2) halves of the canvas
        Column(modifier = Modifier.fillMaxSize()) {
            // Both halves get weight 1f, splitting the height evenly so each legend sits at the
            // top of its half.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                Row(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Text("Lap 1 Thr", color = Color(0xFF22C55E), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    Text("Lap 1 Brk", color = Color(0xFFEF4444), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                Row(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Text("Lap 2 Thr", color = Color(0xFF22C55E), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    Text("Lap 2 Brk", color = Color(0xFFEF4444), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
