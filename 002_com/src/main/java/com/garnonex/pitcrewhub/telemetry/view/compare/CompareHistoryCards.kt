package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

// Speed, gear and pedal history cards for comparing two laps. Each one lays out its
// content inside a shared compare card container.
@Composable
fun DualSpeedHistoryCard(
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    isMetric: Boolean,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    modifier: Modifier = Modifier
) {
    // Both laps share one speed scale so their traces line up on the same axis. A lap with no
    // samples contributes 10, so two empty laps still give a nonzero maximum of 10.
    val maxSpeed = maxOf(
        lap1DataList.maxOfOrNull { it.carSpeed } ?: 10f,
        lap2DataList.maxOfOrNull { it.carSpeed } ?: 10f
    )
    // Treats carSpeed as km/h and converts the scale top to mph when not metric, e.g. 200 ×
    // 0.621371 ≈ 124.3.
    val displayMax = if (isMetric) maxSpeed else maxSpeed * 0.621371f
    
    CompareCardContainer("Speed History", modifier) {
        // Delegate rendering
        dualSpeedHistoryCardLambda2(
            lap1DataList = lap1DataList,
            lap2DataList = lap2DataList,
            lap1FrameIndex = lap1FrameIndex,
            lap2FrameIndex = lap2FrameIndex,
            zoomWindowMs = zoomWindowMs,
            maxDurationMs = maxDurationMs,
            isMetric = isMetric,
            displayMax = displayMax,
            scope = this
        )
    }
}

/**
 * Unlike the speed card, no shared maximum is computed here. The raw lists and frame indices go
 * straight to the renderer.
 */
@Composable
fun DualGearHistoryCard(
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    modifier: Modifier = Modifier
) {
    CompareCardContainer("Gear History", modifier) {
        // Delegate rendering
        dualGearHistoryCardLambda0(
            lap1DataList = lap1DataList,
            lap2DataList = lap2DataList,
            lap1FrameIndex = lap1FrameIndex,
            lap2FrameIndex = lap2FrameIndex,
            zoomWindowMs = zoomWindowMs,
            maxDurationMs = maxDurationMs,
            scope = this
        )
    }
}

@Composable
fun DualPedalHistoryCard(
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    modifier: Modifier = Modifier
) {
    CompareCardContainer("Pedal Inputs History", modifier) {
        // Delegate rendering
        dualPedalHistoryCardLambda0(
            lap1DataList = lap1DataList,
            lap2DataList = lap2DataList,
            zoomWindowMs = zoomWindowMs,
            maxDurationMs = maxDurationMs,
            lap1FrameIndex = lap1FrameIndex,
            lap2FrameIndex = lap2FrameIndex,
            scope = this
        )
    }
}
