/*
 * Draws a dashboard card with throttle and brake percentages from a nullable telemetry sample,
 * each shown as a number above a horizontal bar. DriverInputsCard pulls the values out, using 0,
 * false or NaN when data is null or extended inputs are absent. It derives a scale factor from the
 * available height and passes each pedal to DriverInputBar. When TCS or ABS intervenes, the bar
 * fills to one value and marks a second (unfiltered throttle, or brake before ABS filtering) with
 * a white line and a tinted cut zone between them. LocalUncMode switches between a labelled layout
 * with badges and a compact layout with large centred values.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.telemetry.protocol.GTData

/**
 * Tick positions as fractions of bar width; DriverInputBar reads TICK_LABELS with the same index,
 * so both arrays must keep the same length and order.
 */
private val TICK_FRACTIONS = floatArrayOf(0.10f, 0.25f, 0.50f, 0.75f, 0.85f, 0.95f)
private val TICK_LABELS = arrayOf("10%", "25%", "50%", "75%", "85%", "95%")

/**
 * Pedal values are treated as percentages from 0 to 100; null data shows both pedals at 0% with no
 * assist badges, markers or cut zones.
 */
@Composable
fun DriverInputsCard(modifier: Modifier = Modifier, data: GTData?) {
    val throttle = data?.throttle ?: 0f
    val brake = data?.brake ?: 0f
    // Unfiltered throttle and filtered brake are only available with extended inputs.
    val throttleUnfiltered = if (data?.hasExtendedInputs == true) data.throttleUnfiltered else Float.NaN
    val brakeAfterAbs = if (data?.hasExtendedInputs == true) data.brakeFiltered else Float.NaN
    // These flags gate the badges, the UNC tags and the marker on each bar, so a null sample turns
    // all assist visuals off.
    val tcsActive = data?.isTcsIntervening ?: false
    val absActive = data?.isAbsIntervening ?: false
    // Cut percentages are shown only while the matching flag is true; toInt truncates, so 12.7
    // reads as "TCS -12%".
    val tcsCutPct = data?.tcsCutPercent ?: 0f
    val absCutPct = data?.absCutPercent ?: 0f

    DashboardCard(
        modifier = modifier,
        title = "Driver Inputs"
    ) {
        // BoxWithConstraints supplies maxHeight and maxWidth, which drive both the compact padding
        // choice and the scale factor.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            val isUncMode = LocalUncMode.current
            // isSmall only narrows the padding; fonts and bar sizes follow dynamicScale instead.
            val isSmall = maxHeight < 140.dp || maxWidth < 200.dp
            
            // Calculate scale factor based on height
            val baseHeight = 180.dp
            // Example: a 90dp-tall card gives 0.5; a 36dp card gives 0.2, which is raised to the
            // 0.4 floor; the 5x ceiling is reached at 900dp.
            val rawScale = (maxHeight.value / baseHeight.value)
            val dynamicScale = rawScale.coerceIn(0.4f, 5f)

            // Dynamic values based on scale
            val barHeight = (if (isUncMode) 46 * dynamicScale else 30 * dynamicScale).dp
            val labelFontSize = (11 * dynamicScale).sp
            // UNC mode enlarges the value readout (32sp versus 14sp at scale 1) because it
            // replaces the hidden label.
            val valueFontSize = (if (isUncMode) 32 * dynamicScale else 14 * dynamicScale).sp

            // UNC mode centres both pedal groups vertically, while normal mode stacks them with a
            // gap of 6dp times the scale.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = if (isSmall) 4.dp else 12.dp,
                        end = if (isSmall) 4.dp else 12.dp,
                        top = if (isSmall) 2.dp else 4.dp,
                        bottom = if (isSmall) 2.dp else 8.dp
                    ),
                verticalArrangement = if (isUncMode) Arrangement.Center else Arrangement.spacedBy(6.dp * dynamicScale),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ── Throttle ──
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        // Normal: label left, value right (SpaceBetween).
                        // UNC: the label is omitted and the value is centred in the full row width.
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = if (isUncMode) Arrangement.Center else Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Label and TCS badge are only shown in normal mode.
                        if (!isUncMode) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("Throttle", color = Color.Gray, fontSize = labelFontSize)
                                if (tcsActive) {
                                    // The badge font is 9.5sp times the scale but never below 8sp,
                                    // so at scale 0.4 it stays at 8sp instead of 3.8sp.
                                    Text(
                                        text = "TCS -${tcsCutPct.toInt()}%",
                                        color = Color(0xFFF59E0B),
                                        fontSize = (9.5f * dynamicScale).coerceAtLeast(8f).sp,
                                        fontWeight = FontWeight.ExtraBold,
                                        modifier = Modifier
                                            .background(Color(0x33F59E0B), RoundedCornerShape(4.dp))
                                            .padding(horizontal = 4.dp, vertical = 1.dp)
                                    )
                                }
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // With the label and badge hidden in UNC mode, a short "TCS" tag at
                            // 55% of the value font sits beside the number instead.
                            if (isUncMode && tcsActive) {
                                Text(
                                    text = "TCS",
                                    color = Color(0xFFF59E0B),
                                    fontSize = (valueFontSize.value * 0.55f).sp,
                                    fontWeight = FontWeight.Black
                                )
                            }
                            // toInt truncates toward zero, so 99.9 shows as 99%.
                            Text(
                                text = "${throttle.toInt()}%",
                                color = Color.Green,
                                fontSize = valueFontSize,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(2.dp * dynamicScale))
                    // The TCS marker is drawn only when TCS is active and the unfiltered value is
                    // known; otherwise NaN leaves the bar as a plain fill.
                    DriverInputBar(
                        progress = throttle,
                        barColor = Color.Green,
                        barHeight = barHeight,
                        scale = dynamicScale,
                        pedalInputMarker = if (tcsActive && !throttleUnfiltered.isNaN()) throttleUnfiltered else Float.NaN,
                        assistCutColor = Color(0x66F59E0B)
                    )
                }

                // In normal mode this spacer adds to the Column's spacedBy gap; in UNC mode it is
                // the only gap between the groups.
                Spacer(modifier = Modifier.height(if (isUncMode) 8.dp * dynamicScale else 4.dp * dynamicScale))

                // ── Brake ──
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = if (isUncMode) Arrangement.Center else Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (!isUncMode) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("Brake", color = Color.Gray, fontSize = labelFontSize)
                                if (absActive) {
                                    Text(
                                        text = "ABS -${absCutPct.toInt()}%",
                                        color = Color(0xFF38BDF8),
                                        fontSize = (9.5f * dynamicScale).coerceAtLeast(8f).sp,
                                        fontWeight = FontWeight.ExtraBold,
                                        modifier = Modifier
                                            .background(Color(0x3338BDF8), RoundedCornerShape(4.dp))
                                            .padding(horizontal = 4.dp, vertical = 1.dp)
                                    )
                                }
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (isUncMode && absActive) {
                                Text(
                                    text = "ABS",
                                    color = Color(0xFF38BDF8),
                                    fontSize = (valueFontSize.value * 0.55f).sp,
                                    fontWeight = FontWeight.Black
                                )
                            }
                            Text(
                                text = "${brake.toInt()}%",
                                color = Color.Red,
                                fontSize = valueFontSize,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(2.dp * dynamicScale))
                    // The fill switches to the post-ABS value only when ABS is active and that
                    // value is known, and the marker then sits at the pedal brake, so the cut zone
                    // spans the filtered-to-pedal gap.
                    DriverInputBar(
                        progress = if (absActive && !brakeAfterAbs.isNaN()) brakeAfterAbs else brake,
                        barColor = Color.Red,
                        barHeight = barHeight,
                        scale = dynamicScale,
                        pedalInputMarker = if (absActive) brake else Float.NaN,
                        assistCutColor = Color(0x6638BDF8)
                    )
                }
            }
        }
    }
}

/**
 * Draws one pedal bar as layers: the track and fill, then a Canvas with the optional cut zone and
 * ticks, then Text tick labels on top. Progress and marker are percentages, clamped to 0–100.
 */
@Composable
private fun DriverInputBar(
    progress: Float,
    barColor: Color,
    barHeight: Dp,
    scale: Float,
    pedalInputMarker: Float = Float.NaN,
    assistCutColor: Color = Color.Transparent
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(barHeight)
    ) {
        // maxWidth is kept in dp to place the labels, while the Canvas below works in pixels.
        val barWidth = maxWidth
        // Example: 62.5 becomes 0.625, 120 becomes 1, and a negative value becomes 0.
        val fraction = (progress / 100f).coerceIn(0f, 1f)
        // raw pedal input fraction (shown as a cut zone past the fill when assist is active)
        val markerFraction = if (!pedalInputMarker.isNaN()) (pedalInputMarker / 100f).coerceIn(0f, 1f) else Float.NaN

        // Butt caps keep the fill edge square, so it lines up with the cut zone drawn from w *
        // fraction.
        LinearProgressIndicator(
            progress = { fraction },
            modifier = Modifier.fillMaxSize(),
            color = barColor,
            trackColor = Color(0xFF334155),
            strokeCap = StrokeCap.Butt
        )
        // The Canvas fills the same box as the indicator and draws over it.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val lineW = 1.dp.toPx()
            // Assist-cut zone + raw input marker
            if (!markerFraction.isNaN() && markerFraction > fraction + 0.01f) {
                // Shaded region from commanded fill edge to raw marker
                val cutStart = w * fraction
                // Example: w = 200px, fraction 0.4, marker 0.7 gives a rectangle from x = 80 that
                // is 60px wide. The check above skips markers at or below the fill, or less than
                // 1% past it.
                val cutWidth = w * (markerFraction - fraction)
                drawRect(
                    color = assistCutColor,
                    topLeft = Offset(cutStart, 0f),
                    size = Size(cutWidth, h)
                )
                // Bright marker line at raw position
                val mx = (w * markerFraction).coerceAtMost(w - 1.dp.toPx())
                // mx is capped at 1dp inside the right edge, so a 100% marker is not cut off at
                // the bar edge.
                drawLine(
                    color = Color.White,
                    start = Offset(mx, 0f),
                    end = Offset(mx, h),
                    strokeWidth = 2.dp.toPx()
                )
            }
            // A tick at or below the fill is drawn dark so it shows on the coloured fill; ticks
            // still on the track are translucent white.
            TICK_FRACTIONS.forEach { tf ->
                val x = w * tf
                val isPassed = fraction >= tf
                val tickColor = if (isPassed) Color(0xFF101726) else Color(0x44FFFFFF)
                drawLine(tickColor, Offset(x, 0f), Offset(x, h), lineW)
            }
        }
        // Labels are Text composables, not canvas text, so each one is placed with an offset in dp
        // at its tick position.
        TICK_FRACTIONS.forEachIndexed { i, tf ->
            val label = TICK_LABELS[i]
            // A fixed half-width guess centres each label on its tick; it does not change with the
            // scaled font size.
            val halfWidth = if (label.length == 3) 8.dp else 11.dp
            val isPassed = fraction >= tf
            // Label colour follows the same passed or not-passed rule as its tick; labels sit 2dp
            // below the top, and their font scales at 7sp per unit of scale.
            Text(
                text = label,
                color = if (isPassed) Color(0xFF101726) else Color(0xAAFFFFFF),
                fontSize = (7 * scale).sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.offset(x = (barWidth * tf) - halfWidth, y = (2.dp))
            )
        }
    }
}
