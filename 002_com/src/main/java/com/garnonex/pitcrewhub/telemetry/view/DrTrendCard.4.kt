package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the dashboard card: fills the card and lays out the trend body
// within the available constraints.
@Composable
private fun ColumnScope.DrTrendCardContent(
    stats: DrTelemetryStats,
    selectedRange: MutableState<*>,
    isPureBlack: Boolean,
) {
    // Padding comes after fillMaxSize, so the box still fills the card while the body's
    // constraints shrink by 12dp in width and 4dp in height.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) { DrTrendCardBody(stats, selectedRange, isPureBlack) }
}
