package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

// Gear value of a sample, used by the gear history card
private fun gearFor(@Suppress("UNUSED_PARAMETER") index: Int, data: GTData): Float = data.currentGear.toFloat()

@Composable
private fun BoxScope.DualSpeedHistoryCardContent(
    lap1DataList: List<GTData>,
    lap2DataList: List<GTData>,
    lap1FrameIndex: Int,
    lap2FrameIndex: Int,
    zoomWindowMs: Int?,
    maxDurationMs: Int,
    isMetric: Boolean,
    displayMax: Float
) {
    val unit = if (isMetric) "km/h" else "mph"
    // Keep the axis top at 10 or more, so a lap with displayMax 0 still gets a nonzero 0–10 range.
    val yAxisMax = displayMax.coerceAtLeast(10f)

    // Memoized lambda, rebuilt only when the unit system changes
    val speedValue = remember(isMetric) {
        // Speed in km/h, or converted to mph
        { _: Int, data: GTData -> if (isMetric) data.carSpeed else data.carSpeed * 0.621371f }
    }

    // The Y axis always starts at 0; speedValue ignores the sample index and reads only the
    // sample.
    DualLineChart(
        lap1DataList,
        lap2DataList,
        lap1FrameIndex,
        lap2FrameIndex,
        zoomWindowMs,
        maxDurationMs,
        speedValue,
        0f,
        yAxisMax,
        unit
    )
}
