package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

/**
 * Draws both laps' gear traces and overlays each lap's gear at its current frame.
 */
@Composable
private fun dualGearHistoryCardContent(
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    compareCardContainer: BoxScope
) {
    // The Column is declared after the chart in the same Box, so the gear labels draw on top of
    // the plot.
    Box(modifier = Modifier.fillMaxSize()) {
        DualLineChart(
            lap1DataList, lap2DataList, lap1FrameIndex, lap2FrameIndex, zoomWindowMs,
            maxDurationMs,
            { _, data -> data.currentGear.toFloat() },
            0f, 8f, "Gear", true, true
        )
        // An index past either end of the list, or an empty list, falls back to 0, so the label
        // reads "N" instead of throwing.
        val g1 = lap1DataList.getOrNull(lap1FrameIndex)?.currentGear?.toInt() ?: 0
        val g2 = lap2DataList.getOrNull(lap2FrameIndex)?.currentGear?.toInt() ?: 0
        // Gear 0 is neutral, 15 is reverse
        val g1Str = when (g1) {
            0 -> "N"
            15 -> "R"
            else -> g1.toString()
        }
        val g2Str = when (g2) {
            0 -> "N"
            15 -> "R"
            else -> g2.toString()
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Both boxes take weight 1f and split the height equally, so lap 1's gear sits in the
            // upper half and lap 2's in the lower half.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Text(
                    g1Str,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 36.dp, top = 8.dp),
                    color = Color(0xFF38BDF8),
                    fontSize = 32.sp, fontWeight = FontWeight.Black
                )
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Text(
                    g2Str,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 36.dp, top = 8.dp),
                    color = Color(0xFFF97316),
                    fontSize = 32.sp, fontWeight = FontWeight.Black
                )
            }
        }

    }
}
