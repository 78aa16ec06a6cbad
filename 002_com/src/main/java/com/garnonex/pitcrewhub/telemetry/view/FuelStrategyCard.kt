/*
 * Renders a dashboard card that shows how the current stint's gear shifts split into fuel-saving
 * short shifts, power-band shifts and over-revving shifts. A single StintShiftStats value drives
 * everything. Its behavior state picks the badge colors and text. Its three percentages are
 * animated into a proportional bar and shown as numbers with counts. Its last shift becomes a
 * one-line summary. Text and spacing scale with the height the card gets, and LocalUncMode
 * switches to larger fonts and shorter labels.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.engine.StintBehaviorState
import com.garnonex.pitcrewhub.telemetry.engine.StintShiftStats
import com.garnonex.pitcrewhub.telemetry.engine.StintShiftType
import kotlin.math.roundToInt

/**
 * Stateless apart from the three animation states, so each new stats value passed in re-targets
 * the bar animations. A stintIndex of zero or below hides the stint chip in the header.
 */
@Composable
fun FuelStrategyCard(
    modifier: Modifier = Modifier,
    stats: StintShiftStats,
    stintIndex: Int = 1
) {
    DashboardCard(
        modifier = modifier,
        title = "Fuel & Shift Strategy",
        headerActions = {
            if (stintIndex > 0) {
                Text(
                    text = "STINT $stintIndex",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF38BDF8),
                    modifier = Modifier
                        .background(Color(0xFF0284C7).copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                        .border(0.5.dp, Color(0xFF38BDF8).copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
    ) {
        // BoxWithConstraints is used for its maxHeight, which the scale factor below is derived
        // from.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // isUncMode enlarges the headline numbers, badge and bar and shortens column labels.
            // The scale is card height divided by 180dp, clamped to 0.4..5. For example, 180dp
            // gives 1.0 and 90dp gives 0.5. A 60dp card would give 0.33 but is raised to 0.4, and
            // a 1000dp card is capped at 5. Every scaled size is multiplied by this factor.
            val isUncMode = LocalUncMode.current
            // Scale text and spacing with the available card height
            val scale = (maxHeight.value / 180f).coerceIn(0.4f, 5f)

            // The when is used as an expression, so it must cover every StintBehaviorState. A new
            // state cannot be added without choosing badge background, border, text and dot color
            // here.
            val (badgeBg, badgeBorder, badgeText, badgeColor) = when (stats.behaviorState) {
                StintBehaviorState.SAVING_FUEL -> Quadruple(
                    Color(0xFF0369A1).copy(alpha = 0.25f),
                    Color(0xFF38BDF8),
                    "SAVING FUEL (ECO)",
                    Color(0xFF38BDF8)
                )
                StintBehaviorState.ON_POWER_BAND -> Quadruple(
                    Color(0xFF065F46).copy(alpha = 0.25f),
                    Color(0xFF10B981),
                    "ON POWER BAND",
                    Color(0xFF10B981)
                )
                StintBehaviorState.WASTING_FUEL -> Quadruple(
                    Color(0xFF7F1D1D).copy(alpha = 0.25f),
                    Color(0xFFEF4444),
                    "WASTING FUEL (OVER-REV)",
                    Color(0xFFEF4444)
                )
                // The same state has two labels: with fuel consumption disabled it reads UNLIMITED
                // FUEL, otherwise TIME TRIAL (FIXED). Both use the slate palette.
                StintBehaviorState.UNLIMITED_FUEL -> Quadruple(
                    Color(0xFF334155).copy(alpha = 0.25f),
                    Color(0xFF64748B),
                    if (!stats.isFuelConsumptionEnabled) "UNLIMITED FUEL" else "TIME TRIAL (FIXED)",
                    Color(0xFF94A3B8)
                )
                // While shifts are still being analyzed, the badge uses neutral grey with a more
                // opaque background.
                StintBehaviorState.CALCULATING -> Quadruple(
                    Color(0xFF1E293B).copy(alpha = 0.4f),
                    Color(0xFF475569),
                    "ANALYZING SHIFTS...",
                    Color.LightGray
                )
            }

            // SpaceEvenly spreads the badge, bar, stat row and last-shift line over the scaled
            // height, so the gaps grow with the card.
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = (6 * scale).dp),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Behavior badge
                Box(
                    modifier = Modifier
                        .background(badgeBg, RoundedCornerShape(50))
                        .border(1.dp, badgeBorder, RoundedCornerShape(50))
                        .padding(horizontal = (12 * scale).dp, vertical = (3.5f * scale).dp),
                    contentAlignment = Alignment.Center
                ) {
                    // A small colored dot followed by the label, both in badgeColor so the dot
                    // matches the state.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy((6 * scale).dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            Modifier
                                .size((7 * scale).dp)
                                .background(badgeColor, CircleShape)
                        )
                        // maxLines = 1 keeps long labels such as WASTING FUEL (OVER-REV) on one
                        // line; they are clipped rather than wrapped when the card is narrow.
                        Text(
                            text = badgeText,
                            color = badgeColor,
                            fontSize = (if (isUncMode) 14 * scale else 12 * scale).sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.5.sp,
                            maxLines = 1
                        )
                    }
                }

                // The stats percentages are on a 0..100 scale and are turned into 0..1 fractions
                // for the bar. With no shifts the target is 0, so existing segments animate back
                // to nothing instead of keeping stale widths.
                val total = stats.totalShifts
                val animShortPct by animateFloatAsState(if (total > 0) stats.shortShiftPct / 100f else 0f)
                val animPowerPct by animateFloatAsState(if (total > 0) stats.powerBandPct / 100f else 0f)
                val animOverPct by animateFloatAsState(if (total > 0) stats.overShiftPct / 100f else 0f)

                // Distribution bar
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((if (isUncMode) 12 * scale else 10 * scale).dp)
                        .background(Color(0xFF1E293B), RoundedCornerShape(50))
                        .clip(RoundedCornerShape(50))
                        .border(0.5.dp, Color(0x25FFFFFF), RoundedCornerShape(50))
                ) {
                    // Each segment's weight is its animated fraction. Because Row weights are
                    // relative, the filled segments always span the full bar. For example,
                    // fractions 0.3, 0.6 and 0.1 give 30%, 60% and 10% of the width. Fractions of
                    // 0.2 and 0.2 with the third skipped give two halves.
                    if (total > 0) {
                        Row(modifier = Modifier.fillMaxSize()) {
                            // Compose rejects a weight of zero or below. The 0.005 threshold drops
                            // any segment whose animated fraction is under half a percent,
                            // including while it animates up from 0 or down to 0.
                            if (animShortPct > 0.005f) {
                                Box(
                                    Modifier
                                        .weight(animShortPct)
                                        .fillMaxHeight()
                                        .background(Color(0xFF38BDF8))
                                )
                            }
                            if (animPowerPct > 0.005f) {
                                Box(
                                    Modifier
                                        .weight(animPowerPct)
                                        .fillMaxHeight()
                                        .background(Color(0xFF10B981))
                                )
                            }
                            if (animOverPct > 0.005f) {
                                Box(
                                    Modifier
                                        .weight(animOverPct)
                                        .fillMaxHeight()
                                        .background(Color(0xFFEF4444))
                                )
                            }
                        }
                    }
                }

                // Three matching columns, one per shift category, each showing a label, the
                // percentage and the shift count. They are separated by thin scaled dividers and
                // use the same colors as the bar segments.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = if (isUncMode) "ECO" else "SAVING",
                            fontSize = (11 * scale).sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF38BDF8),
                            maxLines = 1
                        )
                        // The percentage is shown exactly as stats holds it. When no shifts have
                        // been recorded, the column shows -- so an empty stint is not shown as 0%.
                        Text(
                            text = if (total > 0) "${stats.shortShiftPct}%" else "--",
                            fontSize = (if (isUncMode) 28 * scale else 20 * scale).sp,
                            fontWeight = FontWeight.Black,
                            color = Color.White,
                            maxLines = 1
                        )
                        // The raw count of shifts in this category, shown under the percentage so
                        // a high percentage from very few shifts is visible.
                        Text(
                            text = if (total > 0) "${stats.shortShiftCount} shifts" else "0 shifts",
                            fontSize = (9 * scale).sp,
                            color = Color.Gray,
                            maxLines = 1
                        )
                    }

                    // The divider is 1dp wide at any scale, but its height follows scale: 32dp at
                    // scale 1.0, 16dp at 0.5.
                    Spacer(
                        Modifier
                            .width(1.dp)
                            .height((32 * scale).dp)
                            .background(Color.White.copy(alpha = 0.1f))
                    )

                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = if (isUncMode) "POWER" else "POWER BAND",
                            fontSize = (11 * scale).sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF10B981),
                            maxLines = 1
                        )
                        // Same pattern as the saving column, reading the power-band percentage and
                        // count.
                        Text(
                            text = if (total > 0) "${stats.powerBandPct}%" else "--",
                            fontSize = (if (isUncMode) 28 * scale else 20 * scale).sp,
                            fontWeight = FontWeight.Black,
                            color = Color.White,
                            maxLines = 1
                        )
                        Text(
                            text = if (total > 0) "${stats.powerBandShiftCount} shifts" else "0 shifts",
                            fontSize = (9 * scale).sp,
                            color = Color.Gray,
                            maxLines = 1
                        )
                    }

                    Spacer(
                        Modifier
                            .width(1.dp)
                            .height((32 * scale).dp)
                            .background(Color.White.copy(alpha = 0.1f))
                    )

                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = if (isUncMode) "WASTE" else "WASTING",
                            fontSize = (11 * scale).sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFFEF4444),
                            maxLines = 1
                        )
                        // Same pattern again, for over-rev shifts.
                        Text(
                            text = if (total > 0) "${stats.overShiftPct}%" else "--",
                            fontSize = (if (isUncMode) 28 * scale else 20 * scale).sp,
                            fontWeight = FontWeight.Black,
                            color = Color.White,
                            maxLines = 1
                        )
                        Text(
                            text = if (total > 0) "${stats.overShiftCount} shifts" else "0 shifts",
                            fontSize = (9 * scale).sp,
                            color = Color.Gray,
                            maxLines = 1
                        )
                    }
                }

                // Last shift summary
                val lastShift = stats.lastShift
                // Builds a line such as "Last: G3➔G4 • 7412 RPM (+120) • label" from gear numbers,
                // rounded shift RPM, signed RPM delta and the shift type's label. Before any shift
                // exists, a prompt is shown instead.
                val lastShiftText = if (lastShift != null) {
                    // A negative delta already carries its minus sign, so only non-negative values
                    // get a plus. A delta of 0.3 gives +0, while -0.3 gives "" plus roundToInt 0,
                    // so it shows as 0. A delta of -152.6 shows as -153.
                    val sign = if (lastShift.rpmDelta >= 0f) "+" else ""
                    val deltaStr = "$sign${lastShift.rpmDelta.roundToInt()}"
                    "Last: G${lastShift.fromGear}\u2794G${lastShift.toGear} \u2022 " +
                        "${lastShift.shiftRpm.roundToInt()} RPM ($deltaStr) \u2022 ${lastShift.type.label}"
                } else {
                    "Accelerate and shift to analyze stint efficiency"
                }
                // Matching on the nullable type covers the no-shift case, in grey, alongside all
                // three StintShiftType values. The colors match the bar segments and column
                // headers.
                val lastShiftColor = when (lastShift?.type) {
                    null -> Color.Gray
                    StintShiftType.SAVING_FUEL -> Color(0xFF38BDF8)
                    StintShiftType.POWER_BAND -> Color(0xFF10B981)
                    StintShiftType.WASTING_FUEL -> Color(0xFFEF4444)
                }
                // Monospace keeps the digits in this line at a fixed width, and a single line
                // keeps it from pushing the rest of the card when the text is long.
                Text(
                    text = lastShiftText,
                    color = lastShiftColor,
                    fontSize = (if (isUncMode) 10.5f * scale else 9.5f * scale).sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1
                )
            }
        }
    }
}
