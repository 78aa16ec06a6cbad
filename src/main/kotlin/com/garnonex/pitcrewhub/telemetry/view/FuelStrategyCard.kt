/*
 * Renders a dashboard card that shows how the gear shifts in the current stint split into
 * fuel-saving, power-band and over-rev groups, all from one StintShiftStats snapshot. The stint's
 * behavior state picks the badge colors and text. The three percentages become animated ratios
 * that weight a segmented bar, and the same figures appear again as three columns of percentages
 * and counts. A monospace line at the bottom describes the most recent shift. Every size scales
 * with the available height, and LocalUncMode switches to larger fonts and shorter labels.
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
import com.garnonex.pitcrewhub.about.view.Quadruple
import com.garnonex.pitcrewhub.telemetry.engine.StintShiftStats
import com.garnonex.pitcrewhub.telemetry.engine.StintShiftType
import kotlin.math.roundToInt

/**
 * Holds no state of its own apart from the three ratio animations. Everything shown is read from
 * stats during composition, so the card changes only when the caller passes a new snapshot or an
 * animation advances.
 */
@Composable
fun FuelStrategyCard(
    modifier: Modifier = Modifier,
    stats: StintShiftStats
) {
    DashboardCard(modifier = modifier, title = "Fuel & Shift Strategy") {
        // BoxWithConstraints is used rather than a plain Box because its maxHeight is what drives
        // the scale factor below.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 4.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // When true, this composition local enlarges the badge, the percentage figures, the
            // bar and the summary line, and shortens the column labels so the larger text still
            // fits.
            val isUncMode = LocalUncMode.current
            // Scale is 1.0 at a height of 180 dp. A 90 dp card gives 0.5, and a 60 dp card gives
            // 0.333, which is raised to 0.4. A 1000 dp card gives 5.56, which is capped at 5.0.
            // Most dp and sp sizes below are multiplied by it, but the 1 dp and 0.5 dp borders,
            // the divider width and the letter spacing stay fixed.
            val scale = (maxHeight.value / 180f).coerceIn(0.4f, 5.0f)

            // Badge styling for the current stint behavior
            val (badgeBg, badgeBorder, badgeText, badgeColor) = when (stats.behaviorState) {
                // The when is exhaustive over StintBehaviorState, so a new state will not compile
                // until it gets a branch here. Each branch returns, in order, the translucent
                // badge fill, the border color, the label, and the color shared by the dot and the
                // label text.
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
                // This state has two labels. When isFuelConsumptionEnabled is false it reads
                // "UNLIMITED FUEL"; when it is true it reads "TIME TRIAL (FIXED)".
                StintBehaviorState.UNLIMITED_FUEL -> Quadruple(
                    Color(0xFF334155).copy(alpha = 0.25f),
                    Color(0xFF64748B),
                    if (!stats.isFuelConsumptionEnabled) "UNLIMITED FUEL" else "TIME TRIAL (FIXED)",
                    Color(0xFF94A3B8)
                )
                // Only this state uses a 0.4 fill alpha instead of 0.25, so the neutral badge
                // stays visible against the card.
                StintBehaviorState.CALCULATING -> Quadruple(
                    Color(0xFF1E293B).copy(alpha = 0.4f),
                    Color(0xFF475569),
                    "ANALYZING SHIFTS...",
                    Color.LightGray
                )
            }

            // SpaceEvenly spreads the four sections (badge, bar, stats row, summary line) over the
            // full card height, so the gaps grow or shrink with the card instead of the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 6.dp * scale),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 1. Dynamic Behavior Header / Badge
                Box(
                    modifier = Modifier
                        .background(badgeBg, RoundedCornerShape(50))
                        .border(1.dp, badgeBorder, RoundedCornerShape(50))
                        .padding(horizontal = 12.dp * scale, vertical = (3.5f * scale).dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The dot and the label share badgeColor, so the whole badge changes hue with
                    // the behavior state.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp * scale),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            Modifier
                                .size(7.dp * scale)
                                .background(badgeColor, CircleShape)
                        )
                        // With maxLines = 1 on a small card, the longest label, "WASTING FUEL
                        // (OVER-REV)", is cut off rather than wrapped onto a second line.
                        Text(
                            text = badgeText,
                            color = badgeColor,
                            fontSize = ((if (isUncMode) 14f else 12f) * scale).sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.5.sp,
                            maxLines = 1
                        )
                    }
                }

                // 2. Three-Way Horizontal Throttle Discipline Bar
                val total = stats.totalShifts
                // Each whole-number percentage becomes a 0–1 fraction; for example, 45 becomes
                // 0.45. When totalShifts is 0, all three ratios are forced to 0 whatever the
                // percentage fields hold.
                val shortRatio = if (total > 0) stats.shortShiftPct.toFloat() / 100f else 0f
                val powerRatio = if (total > 0) stats.powerBandPct.toFloat() / 100f else 0f
                val overRatio = if (total > 0) stats.overShiftPct.toFloat() / 100f else 0f

                // Animate the ratios so the bar segments resize smoothly
                val animShortRatio by animateFloatAsState(targetValue = shortRatio)
                // Each ratio animates on its own toward its target. During a transition the three
                // values can therefore briefly fail to add up to 1, which the weighted Row below
                // absorbs.
                val animPowerRatio by animateFloatAsState(targetValue = powerRatio)
                val animOverRatio by animateFloatAsState(targetValue = overRatio)

                // The clip comes after the background, so the border and the child segments are
                // cut to the pill shape. Without it, the square ends of the first and last
                // segments would stick out past the rounded track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (isUncMode) 12.dp * scale else 10.dp * scale)
                        .background(Color(0xFF1E293B), RoundedCornerShape(50))
                        .clip(RoundedCornerShape(50))
                        .border(0.5f.dp, Color(0x25FFFFFF), RoundedCornerShape(50)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // With no shifts recorded, only the empty dark track is drawn.
                    if (total > 0) {
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Row.weight rejects a weight of zero, and slivers under 0.5% would be
                            // invisible anyway, so those segments are left out. Weights are
                            // relative: 0.45, 0.35 and 0.20 fill 45%, 35% and 20% of the width.
                            // Percentages that add up to 99 still fill the bar, each slightly
                            // stretched.
                            if (animShortRatio > 0.005f) {
                                Box(
                                    modifier = Modifier
                                        .weight(animShortRatio)
                                        .fillMaxHeight()
                                        .background(Color(0xFF38BDF8))
                                )
                            }
                            if (animPowerRatio > 0.005f) {
                                Box(
                                    modifier = Modifier
                                        .weight(animPowerRatio)
                                        .fillMaxHeight()
                                        .background(Color(0xFF10B981))
                                )
                            }
                            if (animOverRatio > 0.005f) {
                                Box(
                                    modifier = Modifier
                                        .weight(animOverRatio)
                                        .fillMaxHeight()
                                        .background(Color(0xFFEF4444))
                                )
                            }
                        }
                    }
                }

                // 3. Stats data breakdown row (Saving, Power, Waste)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left column (Saving)
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // "SAVING" shrinks to "ECO" in that mode because the percentage under it
                        // grows from 20 to 28 sp.
                        Text(
                            text = if (isUncMode) "ECO" else "SAVING",
                            color = Color(0xFF38BDF8),
                            fontSize = (11f * scale).sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                        // With no shifts, "--" is shown instead of "0%", so an empty stint is not
                        // read as zero savings.
                        Text(
                            text = if (total > 0) "${stats.shortShiftPct}%" else "--",
                            color = Color.White,
                            fontSize = ((if (isUncMode) 28f else 20f) * scale).sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1
                        )
                        // With no shifts this always reads "0 shifts" and does not consult
                        // shortShiftCount.
                        Text(
                            text = if (total > 0) "${stats.shortShiftCount} shifts" else "0 shifts",
                            color = Color.Gray,
                            fontSize = (9f * scale).sp,
                            maxLines = 1
                        )
                    }

                    // Vertical divider
                    Spacer(
                        modifier = Modifier
                            .width(1.dp)
                            .height(32.dp * scale)
                            .background(Color.White.copy(alpha = 0.1f))
                    )

                    // Middle column (Power Band)
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The label color matches the middle bar segment, which ties the column to
                        // its part of the bar.
                        Text(
                            text = if (isUncMode) "POWER" else "POWER BAND",
                            color = Color(0xFF10B981),
                            fontSize = (11f * scale).sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                        // The power-band figure follows the same total-based "--" rule as the
                        // other two columns, so all three switch together.
                        Text(
                            text = if (total > 0) "${stats.powerBandPct}%" else "--",
                            color = Color.White,
                            fontSize = ((if (isUncMode) 28f else 20f) * scale).sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1
                        )
                        // The power-band count comes from powerBandShiftCount, as the column's
                        // label suggests.
                        Text(
                            text = if (total > 0) "${stats.powerBandShiftCount} shifts" else "0 shifts",
                            color = Color.Gray,
                            fontSize = (9f * scale).sp,
                            maxLines = 1
                        )
                    }

                    // Vertical divider
                    Spacer(
                        modifier = Modifier
                            .width(1.dp)
                            .height(32.dp * scale)
                            .background(Color.White.copy(alpha = 0.1f))
                    )

                    // Right column (Waste)
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The shortened label mirrors the ECO/POWER pattern so the three columns
                        // keep similar widths.
                        Text(
                            text = if (isUncMode) "WASTE" else "WASTING",
                            color = Color(0xFFEF4444),
                            fontSize = (11f * scale).sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                        // overShiftPct is shown as it stands; nothing here checks that the three
                        // percentages add up to 100.
                        Text(
                            text = if (total > 0) "${stats.overShiftPct}%" else "--",
                            color = Color.White,
                            fontSize = ((if (isUncMode) 28f else 20f) * scale).sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1
                        )
                        // Like the other count lines, this shows "0 shifts" whenever totalShifts
                        // is 0.
                        Text(
                            text = if (total > 0) "${stats.overShiftCount} shifts" else "0 shifts",
                            color = Color.Gray,
                            fontSize = (9f * scale).sp,
                            maxLines = 1
                        )
                    }
                }

                // 4. Summary line for the last shift
                val lastShift = stats.lastShift
                // For fromGear 3, toGear 4, shiftRpm 7412.6 and rpmDelta -180.4, the line reads
                // "Last: G3➔G4 • 7413 RPM (-180) • " followed by the type label. A positive delta
                // gets an explicit "+", and a negative one keeps its own minus sign. A delta of
                // -0.4 rounds to "0" with no sign, while 0.4 shows "+0". roundToInt throws on NaN,
                // so neither rpm value may be NaN.
                val terminalText = if (lastShift != null) {
                    val sign = if (lastShift.rpmDelta >= 0) "+" else ""
                    val deltaStr = "$sign${lastShift.rpmDelta.roundToInt()}"
                    "Last: G${lastShift.fromGear}➔G${lastShift.toGear} • ${lastShift.shiftRpm.roundToInt()} RPM ($deltaStr) • ${lastShift.type.label}"
                } else {
                    "Accelerate and shift to analyze stint efficiency"
                }

                // These colors match the bar segments and the column headers, so the summary line
                // is tinted by the category of the last shift. Before any shift, lastShift is null
                // and the line is gray.
                val terminalColor = when (lastShift?.type) {
                    StintShiftType.SAVING_FUEL -> Color(0xFF38BDF8)
                    StintShiftType.POWER_BAND -> Color(0xFF10B981)
                    StintShiftType.WASTING_FUEL -> Color(0xFFEF4444)
                    null -> Color.Gray
                }

                // The monospace font keeps the digits at a fixed width as the values change. The
                // line is limited to one line, so on a narrow card the end of the summary, usually
                // the type label, is cut off.
                Text(
                    text = terminalText,
                    color = terminalColor,
                    fontSize = ((if (isUncMode) 10.5f else 9.5f) * scale).sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1
                )
            }
        }
    }
}
