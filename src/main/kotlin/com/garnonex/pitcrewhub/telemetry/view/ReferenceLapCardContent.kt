/*
 * Draws one reference-lap entry as a single row, with the lap label, lap time, date and optional
 * fuel usage on the left and a star icon on the right that shows whether the lap is selected.
 * Everything shown comes from the constructor values, read when the row composes. Fuel usage is
 * looked up by lap id in the supplied map and formatted in the current measurement system. The
 * selection flag switches the colours of the label, time and star, and the star's filled or
 * outlined form.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.getFormattedDateString

/**
 * lapFuelMap maps a lap id to a pair of (used, peak) fuel, and a lap with no entry shows no fuel
 * text.
 */
internal class ReferenceLapCardContent(
    private val isSelected: Boolean,
    private val lap: SavedLapEntity,
    private val lapFuelMap: Map<Long, Pair<Float, Float>>,
    private val measurementSystemState: State<MeasurementSystem>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so it can only be invoked where both a
     * Column's scope and this instance are receivers, and the row becomes a child of that Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 1f weight lets this column take all width the star leaves, keeping the star at
            // the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Lap number 0 is labelled as the out lap; any other number is shown as is.
                    Text(
                        text = if (lap.lapNumber == 0) "Out Lap" else "Lap ${lap.lapNumber}",
                        color = if (isSelected) Color(0xFFFBBF24) else Color(0xFF94A3B8),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = formatLapTime(lap.lapTimeMillis),
                        color = if (isSelected) Color(0xFFFBBF24) else Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = getFormattedDateString(lap.date),
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                    val fuelInfo = lapFuelMap[lap.id]
                    if (fuelInfo != null) {
                        val used = fuelInfo.first
                        val peak = fuelInfo.second
                        // Fuel text is hidden when used and peak are both zero or negative.
                        if (used > 0f || peak > 0f) {
                            // The percentage is truncated, not rounded, so used 12.9 with peak 50
                            // gives 25.8 and shows 25%, and a zero peak with positive usage shows
                            // 0%.
                            val percent = if (peak > 0f) ((used / peak) * 100).toInt() else 0
                            // Reading measurementSystemState.value here means a change of
                            // measurement system recomposes the row with the new fuel unit.
                            Text(
                                text = "•  Fuel: ${SettingsManager.formatFuel(used, measurementSystemState.value)} ($percent%)",
                                color = Color(0xFF38BDF8),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }

            // Star icon
            Icon(
                imageVector = if (isSelected) Icons.Filled.Star else Icons.Outlined.Star,
                contentDescription = if (isSelected) "Selected Reference" else "Select Reference",
                modifier = Modifier.size(28.dp),
                tint = if (isSelected) Color(0xFFFBBF24) else Color.Gray
            )
        }
    }
}
