package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Size-dependent body of the trend card: lays out the header, the range
// buttons and the trend chart inside the card's BoxWithConstraints.
@Composable
private fun BoxWithConstraintsScope.DrTrendCardBody(
    stats: DrTelemetryStats,
    selectedRangeState: MutableState<String>,
    isPureBlack: Boolean
) {
    // Delegates to the caller's state, so a range chosen here survives recomposition and the
    // switch between compact and wide layouts. Clicks write straight through to the caller.
    var selectedRange by selectedRangeState

    val historicalStats = stats.historicalStats
    val preciseDr = stats.preciseDr
    // Recomputed only when the history, the precise rating or the selected range changes, so
    // recompositions from hover or resizing reuse the filtered list. Both layouts below read this
    // same list.
    val chartData = remember(historicalStats, preciseDr, selectedRange) {
        filterTrendEntries(stats.historicalStats, stats.preciseDr, selectedRange)
    }

    // The tier and its colour come from the integer driverRating, while the header text prints
    // preciseDr.
    val drClass = mapDrLevelFromInt(stats.driverRating)
    val drColor = getDrTierColor(drClass)

    // Below 460dp the header splits into two rows: rating and change on top, range buttons
    // underneath. At 460dp and above, everything sits in a single row.
    val isCompactWidth = maxWidth < 460.dp

    Column(modifier = Modifier.fillMaxSize()) {
        if (isCompactWidth) {
            // Row 1: current DR on the left, range change on the right
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "CURRENT: ${stats.preciseDr} PTS",
                        color = drColor,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "($drClass)",
                        color = Color.LightGray,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // A change needs two points. With fewer entries, no change text is drawn.
                if (chartData.size >= 2) {
                    val firstDr = chartData.first().second
                    val lastDr = chartData.last().second
                    val diff = lastDr - firstDr
                    // A difference of zero counts as green. Only positive values get a "+",
                    // because negatives already print their own minus. For example, 1500 to 1540
                    // shows "Range: +40" and 1540 to 1500 shows "Range: -40".
                    val diffColor = if (diff >= 0) Color(0xFF10B981) else Color(0xFFEF4444)
                    val sign = if (diff > 0) "+" else ""
                    Text(
                        text = "Range: $sign$diff",
                        color = diffColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Row 2: 7D / 30D / ALL buttons, aligned to the end
            Spacer(Modifier.height(2.dp))
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The key is stored in selectedRange and passed to filterTrendEntries. The
                    // label is only displayed. The wide layout repeats this list, so both must be
                    // kept in step.
                    listOf("7d" to "7D", "30d" to "30D", "all" to "ALL").forEach { (key, label) ->
                        val isSelected = selectedRange == key
                        val colors = LocalDashboardColors.current
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(if (isSelected) Color(0xFF2563EB) else colors.innerSurface)
                                .border(0.5.dp, if (isSelected) Color(0xFF60A5FA) else colors.innerBorder, RoundedCornerShape(4.dp))
                                .clickable { selectedRange = key }
                                .pointerHoverIcon(PointerIcon.Hand)
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = label,
                                color = if (isSelected) Color.White else Color.LightGray,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left: Driver Rating
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "CURRENT: ${stats.preciseDr} PTS",
                        color = drColor,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "($drClass)",
                        color = Color.LightGray,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // Center: 7D, 30D, ALL Buttons
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    listOf("7d" to "7D", "30d" to "30D", "all" to "ALL").forEach { (key, label) ->
                        val isSelected = selectedRange == key
                        val colors = LocalDashboardColors.current
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(if (isSelected) Color(0xFF2563EB) else colors.innerSurface)
                                .border(0.5.dp, if (isSelected) Color(0xFF60A5FA) else colors.innerBorder, RoundedCornerShape(4.dp))
                                .clickable { selectedRange = key }
                                .pointerHoverIcon(PointerIcon.Hand)
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = label,
                                color = if (isSelected) Color.White else Color.LightGray,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // Right: Rating Change
                if (chartData.size >= 2) {
                    // Same rule as the compact header: last entry minus first entry of the
                    // filtered list.
                    val firstDr = chartData.first().second
                    val lastDr = chartData.last().second
                    val diff = lastDr - firstDr
                    val diffColor = if (diff >= 0) Color(0xFF10B981) else Color(0xFFEF4444)
                    val sign = if (diff > 0) "+" else ""
                    Text(
                        text = "Range: $sign$diff",
                        color = diffColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    // Keeps a third child in the row when there is no change text. Without it,
                    // SpaceBetween would push the buttons to the right edge instead of leaving
                    // them between the rating and the edge.
                    Spacer(Modifier.width(1.dp))
                }
            }
        }
        
        Spacer(Modifier.height(2.dp))
        
        // weight(1f) gives the chart all height left over after the header and the axis labels.
        // Those are measured first.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 2.dp, vertical = 2.dp)
        ) {
            TrendLineCanvas(
                data = chartData,
                modifier = Modifier.fillMaxSize(),
                isPureBlack = isPureBlack
            )
        }
        
        // X-axis labels (first / last entry)
        if (chartData.isNotEmpty()) {
            // Guarded by isNotEmpty because first() and last() throw on an empty list. With a
            // single entry, both sides show the same label.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = chartData.first().first,
                    color = Color.Gray,
                    fontSize = 16.sp
                )
                Text(
                    text = chartData.last().first,
                    color = Color.Gray,
                    fontSize = 16.sp
                )
            }
        }
    }
}
