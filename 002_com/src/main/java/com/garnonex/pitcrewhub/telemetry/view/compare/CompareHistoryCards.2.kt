package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

// Draws both laps' traces on one canvas and overlays the lap labels,
// either one per half (split) or side by side in the top-right corner.
@Composable
fun DualLineChart(
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    yExtractor: (Int, GTData) -> Float,
    yMin: Float,
    yMax: Float,
    label: String,
    isStepChart: Boolean = false,
    splitHorizontally: Boolean = false
) {
    // Children of this Box stack in order, so the labels declared after the Canvas draw on top of
    // the traces.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0F172A), RoundedCornerShape(6.dp))
            .border(1.dp, Color(0x15FFFFFF), RoundedCornerShape(6.dp))
    ) {
        // remember keeps the same Path objects across recompositions, so each draw reuses them
        // instead of allocating new ones.
        val path = remember { Path() }
        val path2 = remember { Path() }
        val textMeasurer = rememberTextMeasurer()

        // This inset applies only to the Canvas. The label overlays below are laid out against the
        // unpadded Box.
        Canvas(modifier = Modifier.fillMaxSize().padding(start = 32.dp, top = 12.dp, end = 8.dp, bottom = 12.dp)) {
            drawLapLines(
                yMax, yMin, splitHorizontally, textMeasurer,
                lap1DataList, lap2DataList, zoomWindowMs,
                maxDurationMs, lap1FrameIndex, lap2FrameIndex, path, yExtractor,
                isStepChart, path2, this
            )
        }

        // Two equal-weight boxes split the height in half, putting each lap's label at the
        // top-right of its own half.
        if (splitHorizontally) {
            Column(modifier = Modifier.fillMaxSize()) {
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    Text(
                        "Lap 1",
                        color = Color(0xFF38BDF8),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                    )
                }
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    Text(
                        "Lap 2",
                        color = Color(0xFFF97316),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                    )
                }
            }
        } else {
            // Both branches use the same two label colours, one per lap. Change them together.
            Row(
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text("Lap 1", color = Color(0xFF38BDF8), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Text("Lap 2", color = Color(0xFFF97316), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
