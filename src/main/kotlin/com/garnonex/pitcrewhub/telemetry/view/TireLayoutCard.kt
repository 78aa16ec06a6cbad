/*
 * Renders a dashboard card that lays out the four wheels in a mirrored two-by-two grid. Each wheel
 * shows a temperature-coloured rectangle, its temperature, its speed difference from the car and a
 * suspension load bar. TireLayoutCard throttles incoming GTData into two remembered snapshots: one
 * refreshed every 500 ms for text and colours, and one every 100 ms for suspension loads. From
 * these it derives per-wheel values and a single scale factor based on the available size.
 * TireVisualBlock draws each wheel, arranging TireInfoContent, TireRectangleContent and the
 * suspension bar so the bar faces the centre gap. In normal mode a time-of-day row sits below the
 * grid; in UNC mode that row is dropped and the grid is enlarged and centred.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.model.GT7TimeOfDay
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.abs
import kotlin.math.min

/**
 * Takes the latest telemetry frame, which may be null, and the unit system. The caller's modifier
 * goes only to the outer DashboardCard, while everything inside sizes itself from the card's own
 * constraints.
 */
@Composable
fun TireLayoutCard(
    modifier: Modifier = Modifier,
    data: GTData?,
    measurementSystem: MeasurementSystem
) {
    // Snapshot used for temperatures, wheel speeds and time of day. Because it is remembered, it
    // survives recompositions, so the numbers stay fixed between throttle windows instead of
    // changing on every frame.
    var displayedData by remember { mutableStateOf(data) }
    // Starting at 0 means the first composition passes the 500 ms check whenever the clock reads
    // at least 500, so the card shows data immediately.
    var lastUpdateMs by remember { mutableStateOf(0L) }

    // --- Suspension / shock absorber visualization state ---
    var suspensionData by remember { mutableStateOf(data) }
    var lastSusUpdateMs by remember { mutableStateOf(0L) }
    // Created once for this composition position, so any baseline it holds carries across frames.
    // calculateTireSuspensionLoads receives it on every recomposition together with the 100 ms
    // snapshot.
    val baselineTracker = remember { SuspensionBaselineTracker() }

    // Read once per recomposition and shared by both throttle checks. The checks only run when
    // something makes the card recompose, such as a new data frame arriving.
    val currentTime = getCurrentTimeMillis()
    // Throttling block for general card data
    if (currentTime - lastUpdateMs >= 500 || data == null) {
        // A null frame bypasses the interval, so the card clears at once instead of holding old
        // values for up to 500 ms. Example: frames arriving 120 and 480 ms after the last accepted
        // one are skipped, while one at 510 ms is taken.
        displayedData = data
        lastUpdateMs = currentTime
    }

    // Faster throttling block (100 ms) for the suspension data
    if (currentTime - lastSusUpdateMs >= 100 || data == null) {
        // Same pattern at 100 ms, so the suspension bars refresh about five times as often as the
        // text while both read the same incoming frames.
        suspensionData = data
        lastSusUpdateMs = currentTime
    }

    // Per-wheel suspension loads, relative to the baseline tracker.
    val suspensionLoads = calculateTireSuspensionLoads(suspensionData, baselineTracker)
    // Fixed on here. It feeds both the width reservation in scaleFactorW and the showSuspensionBar
    // flag of every wheel block, so layout space and drawn bars stay consistent.
    val isSuspensionBarsEnabled = true

    // Smooth the per-wheel load values.
    val animLoadRaw0 by animateFloatAsState(suspensionLoads.fl, tween(durationMillis = 100))
    // The 100 ms tween matches the suspension throttle, so each bar glides to its new target in
    // about the time before the next target arrives. The suffixes 0 to 3 map to FL, FR, RL and RR,
    // in that order.
    val animLoadRaw1 by animateFloatAsState(suspensionLoads.fr, tween(durationMillis = 100))
    val animLoadRaw2 by animateFloatAsState(suspensionLoads.rl, tween(durationMillis = 100))
    val animLoadRaw3 by animateFloatAsState(suspensionLoads.rr, tween(durationMillis = 100))

    // Missing data falls back to 0 for every wheel value, which renders as temperature 0 and zero
    // wheel speed rather than hiding the blocks.
    val normFL = displayedData?.tyreTempFL ?: 0f
    val normFR = displayedData?.tyreTempFR ?: 0f
    val normRL = displayedData?.tyreTempRL ?: 0f
    val normRR = displayedData?.tyreTempRR ?: 0f

    val velFL = displayedData?.wheelVelocityFL ?: 0f
    val velFR = displayedData?.wheelVelocityFR ?: 0f
    val velRL = displayedData?.wheelVelocityRL ?: 0f
    val velRR = displayedData?.wheelVelocityRR ?: 0f
    
    val radFL = displayedData?.tyreRadiusFL ?: 0f
    val radFR = displayedData?.tyreRadiusFR ?: 0f
    val radRL = displayedData?.tyreRadiusRL ?: 0f
    val radRR = displayedData?.tyreRadiusRR ?: 0f
    
    // Geometric wheel speed (km/h)
    val rawFL = 3.6f * radFL * velFL
    // Radius times wheel angular velocity gives a surface speed, and 3.6 converts metres per
    // second to km/h, assuming metres and radians per second. Example: radius 0.33 and velocity
    // 100 give 3.6 × 0.33 × 100 = 118.8.
    val rawFR = 3.6f * radFR * velFR
    val rawRL = 3.6f * radRL * velRL
    val rawRR = 3.6f * radRR * velRR

    // The sign is dropped so a wheel turning in the negative direction still compares as a
    // positive speed against carSpeed; for example, −118.8 becomes 118.8.
    val absFL = abs(rawFL)
    val absFR = abs(rawFR)
    val absRL = abs(rawRL)
    val absRR = abs(rawRR)
    
    val carSpeedVal = displayedData?.carSpeed ?: 0f
    // Only the subtitle label and formatSpeedDiff use the unit. Wheel speeds and carSpeed are
    // compared as they arrive, so the colour thresholds are never converted.
    val speedUnit = if (measurementSystem == MeasurementSystem.IMPERIAL) "mph" else "km/h"

    DashboardCard(
        modifier = modifier,
        title = "Tyres",
        subtitle = "[°C] • [$speedUnit]"
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(0.dp),
            contentAlignment = Alignment.Center
        ) {
            val maxWidthVal = maxWidth.value
            val maxHeightVal = maxHeight.value

            // Sizes below are derived by dividing these constraints, so zero or unbounded space is
            // rejected up front and the card content is left empty.
            if (maxWidthVal <= 0f || maxHeightVal <= 0f || maxWidthVal.isInfinite() || maxHeightVal.isInfinite()) return@BoxWithConstraints

            // UNC: no time-of-day row, clean max-size layout. Normal: the time-of-day row occupies extra vertical space.
            val isUncTile = LocalUncMode.current
            // Reserve extra width when the suspension bars are shown.
            val scaleFactorW =
                maxWidthVal / (if (isSuspensionBarsEnabled) 216f else 200f)
            // Normal mode divides by a taller 140 design height to leave room for the time-of-day
            // row, while UNC mode only needs 110.
            val scaleFactorH =
                maxHeightVal / ((if (isUncTile) 110f else 140f))
            // The tighter axis wins and the result is clamped. Example: a 432 × 140 dp box in
            // normal mode gives 432/216 = 2.0 and 140/140 = 1.0, so the scale is 1.0; the same box
            // in UNC mode gives 140/110 ≈ 1.27.
            val scaleFactor = min(scaleFactorW, scaleFactorH).coerceIn(0.2f, 3.0f)

            // Rectangles and gaps are design sizes multiplied by the scale. UNC uses larger bases
            // (36×60 instead of 28×48) because it has no time row, so at scale 1.0 in normal mode
            // a rectangle is 28 × 48 dp.
            val rectW = (if (isUncTile) 36f * scaleFactor else 28f * scaleFactor).dp
            val rectH = (if (isUncTile) 60f * scaleFactor else 48f * scaleFactor).dp
            val spacerW = (if (isUncTile) 16f * scaleFactor else 12f * scaleFactor).dp
            val spacerH = (if (isUncTile) 10f * scaleFactor else 8f * scaleFactor).dp

            // Time-of-day data
            val totalTimeMs = displayedData?.timeOnTrack ?: 0
            // A zero or missing time on track counts as no time. Neither the slot nor the
            // formatted text is computed, and the placeholder row is shown instead.
            val hasTime = totalTimeMs > 0
            val slot = if (hasTime) GT7TimeOfDay.fromTimeOnTrackMs(totalTimeMs) else null
            val formattedTime = if (hasTime) GT7TimeOfDay.formatTrackTime(totalTimeMs, false) else ""

            // Symmetrical Layout: Left (FL/RL), Center (Gap), Right (FR/RR).
            // Normal mode: SpaceBetween puts the rectangles on top and the time-of-day row at the bottom.
            // UNC mode: the rectangles are centred in the tile.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = (4f * scaleFactor).dp, vertical = (2f * scaleFactor).dp),
                verticalArrangement = if (isUncTile) Arrangement.Center else Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Rectangle visualization area:
                // normal mode -> weighted full-width box above the time-of-day row.
                // UNC mode -> full-width box without weight.
                Box(
                    modifier = if (isUncTile) Modifier.fillMaxWidth() else Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // The row holds two columns separated by spacerW. End alignment on the left
                    // column and Start on the right keep both pairs of rectangles hugging the
                    // central gap even when the text widths differ.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // LEFT COLUMN (Wheels 0 & 2): FL & RL.
                        Column(
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.End
                        ) {
                            TireVisualBlock(
                                label = "FL",
                                temp = normFL,
                                speed = absFL,
                                carSpeed = carSpeedVal,
                                alignRight = true,
                                rectWidth = rectW,
                                rectHeight = rectH,
                                scale = scaleFactor,
                                measurementSystem = measurementSystem,
                                showSuspensionBar = isSuspensionBarsEnabled,
                                suspensionLoad = animLoadRaw0
                            )
                            Spacer(modifier = Modifier.height(spacerH))
                            TireVisualBlock(
                                label = "RL",
                                temp = normRL,
                                speed = absRL,
                                carSpeed = carSpeedVal,
                                alignRight = true,
                                rectWidth = rectW,
                                rectHeight = rectH,
                                scale = scaleFactor,
                                measurementSystem = measurementSystem,
                                showSuspensionBar = isSuspensionBarsEnabled,
                                suspensionLoad = animLoadRaw2
                            )
                        }

                        // This is the only horizontal gap between the mirrored halves, and its
                        // width scales with the same factor as the rectangles.
                        Spacer(modifier = Modifier.width(spacerW))

                        // RIGHT COLUMN (Wheels 1 & 3): FR & RR.
                        Column(
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.Start
                        ) {
                            TireVisualBlock(
                                label = "FR",
                                temp = normFR,
                                speed = absFR,
                                carSpeed = carSpeedVal,
                                alignRight = false,
                                rectWidth = rectW,
                                rectHeight = rectH,
                                scale = scaleFactor,
                                measurementSystem = measurementSystem,
                                showSuspensionBar = isSuspensionBarsEnabled,
                                suspensionLoad = animLoadRaw1
                            )
                            Spacer(modifier = Modifier.height(spacerH))
                            TireVisualBlock(
                                label = "RR",
                                temp = normRR,
                                speed = absRR,
                                carSpeed = carSpeedVal,
                                alignRight = false,
                                rectWidth = rectW,
                                rectHeight = rectH,
                                scale = scaleFactor,
                                measurementSystem = measurementSystem,
                                showSuspensionBar = isSuspensionBarsEnabled,
                                suspensionLoad = animLoadRaw3
                            )
                        }
                    }
                }

                // ── Time-of-day row (normal mode only, under the rectangle pairs) ──
                if (!isUncTile) {
                // Thin top and bottom padding keeps this row close to the grid, while the outer
                // SpaceBetween pins it to the bottom of the card.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = (1f * scaleFactor).dp, bottom = (1f * scaleFactor).dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Checking slot for null as well lets the compiler smart-cast it for the icon,
                    // name and colour reads below; hasTime alone would not.
                    if (hasTime && slot != null) {
                        // Clock icon
                        Text(
                            text = "\uD83D\uDD52",
                            fontSize = (10f * scaleFactor).sp,
                            lineHeight = (10f * scaleFactor).sp
                        )
                        Spacer(modifier = Modifier.width((3f * scaleFactor).dp))
                        // Time text
                        Text(
                            text = formattedTime,
                            color = Color.LightGray.copy(alpha = 0.85f),
                            fontSize = (9.5f * scaleFactor).sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            lineHeight = (9.5f * scaleFactor).sp,
                            softWrap = false,
                            maxLines = 1
                        )
                        Spacer(modifier = Modifier.width((6f * scaleFactor).dp))
                        // Separator
                        Text(
                            text = "•",
                            color = Color.LightGray.copy(alpha = 0.4f),
                            fontSize = (8f * scaleFactor).sp,
                            lineHeight = (8f * scaleFactor).sp
                        )
                        Spacer(modifier = Modifier.width((6f * scaleFactor).dp))
                        // Time-period icon
                        Text(
                            text = slot.icon,
                            fontSize = (10f * scaleFactor).sp,
                            lineHeight = (10f * scaleFactor).sp
                        )
                        Spacer(modifier = Modifier.width((3f * scaleFactor).dp))
                        // Time period name
                        Text(
                            text = slot.displayName,
                            color = Color(slot.accentColorHex).copy(alpha = 0.9f),
                            fontSize = (9f * scaleFactor).sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = (9f * scaleFactor).sp,
                            softWrap = false,
                            maxLines = 1
                        )
                    } else {
                        // No data placeholder
                        Text(
                            text = "\uD83D\uDD52",
                            color = Color.LightGray.copy(alpha = 0.3f),
                            fontSize = (10f * scaleFactor).sp,
                            lineHeight = (10f * scaleFactor).sp
                        )
                        Spacer(modifier = Modifier.width((3f * scaleFactor).dp))
                        Text(
                            text = "--:--",
                            color = Color.LightGray.copy(alpha = 0.3f),
                            fontSize = (9.5f * scaleFactor).sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            lineHeight = (9.5f * scaleFactor).sp,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }
                } // end if (!isUncTile) — time-of-day row
            }
        }
    }
}

/**
 * Draws one wheel as a filled rounded rectangle with its label centred. The corner radius has a
 * floor of 1 dp and the border a floor of 0.5 dp, so at the minimum scale of 0.2 the radius is 1
 * dp rather than 0.8 and the border is 0.5 dp rather than 0.2. Background and border share one
 * shape, so the outline follows the corners.
 */
@Composable
fun TireRectangleContent(
    label: String,
    color: Color,
    width: Dp,
    height: Dp,
    scale: Float
) {
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .background(color, RoundedCornerShape((4f * scale).coerceAtLeast(1f).dp))
            .border(
                (1.0f * scale).coerceAtLeast(0.5f).dp,
                Color.White.copy(alpha = 0.2f),
                RoundedCornerShape((4f * scale).coerceAtLeast(1f).dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.8f),
            fontSize = (10f * scale).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (10f * scale).sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Formats a speed difference given in km/h as (arrow, signed value with one decimal),
 * converted to mph for the imperial system.
 */
private fun formatSpeedDiff(diffKmH: Float, measurementSystem: MeasurementSystem): Pair<String, String> {
    // Conversion happens before the thresholds and rounding, so the ±0.05 dead band applies in the
    // displayed unit. Example: −5 km/h in imperial becomes about −3.107 mph.
    val diffVal = if (measurementSystem == MeasurementSystem.IMPERIAL) diffKmH * 0.621371f else diffKmH
    val absVal = abs(diffVal)
    // A value inside the ±0.05 dead band reuses the positive arrow glyph, so only the sign
    // character marks it as neutral.
    val arrow = when {
        diffVal > 0.05f -> "\u25B2"
        diffVal < -0.05f -> "\u25BC"
        else -> "\u25B2"
    }
    val sign = when {
        diffVal > 0.05f -> "+"
        diffVal < -0.05f -> "-"
        else -> "\u00B1"
    }
    // Round to one decimal place
    val roundedTimes10 = (absVal * 10f + 0.5f).toInt()
    val integerPart = roundedTimes10 / 10
    // roundedTimes10 is never negative here, so the remainder is always a single digit from 0 to 9
    // and the result always has exactly one decimal.
    val decimalPart = roundedTimes10 % 10
    val formattedNumber = "$integerPart.$decimalPart"
    return Pair(arrow, sign + formattedNumber)
}

/**
 * Stacks the wheel's temperature and, outside UNC mode, its speed difference from the car, aligned
 * toward the rectangle according to alignRight.
 */
@Composable
fun TireInfoContent(
    temp: Float,
    speed: Float,
    carSpeed: Float,
    alignRight: Boolean,
    scale: Float,
    measurementSystem: MeasurementSystem
) {
    // UNC mode shows a larger temperature and no speed diff row.
    val uncMode = LocalUncMode.current

    // Passed to formatSpeedDiff as km/h, so wheel speed and carSpeed are treated as the same unit.
    // A positive value means the wheel surface moves faster than the car.
    val diffKmH = speed - carSpeed
    // Speed colour: below car speed, above car speed, or within ±0.5 of it.

    val speedColor = when {
        // This ±0.5 band is wider than formatSpeedDiff's ±0.05. A difference of 0.3 km/h therefore
        // shows "+0.3" in the in-range colour, while values beyond the band on either side each
        // get their own colour.
        speed < carSpeed - 0.5f -> Color(0xFFEF4444)
        speed > carSpeed + 0.5f -> Color(0xFFA855F7)
        else -> Color(0xFF38BDF8)
    }

    val (arrow, value) = formatSpeedDiff(diffKmH, measurementSystem)

    // Inline stacking of temp and speed diff
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = if (alignRight) Alignment.End else Alignment.Start
    ) {
        // toInt truncates toward zero, so 89.9 shows as 89, while getTireTextColor receives the
        // unrounded value.
        Text(
            text = "${temp.toInt()}",
            color = getTireTextColor(temp),
            // UNC: large 36sp temperature number. Normal: 19sp.
            fontSize = (if (uncMode) 36f * scale else 19f * scale).sp,
            fontWeight = FontWeight.Black,
            lineHeight = (if (uncMode) 36f * scale else 19f * scale).sp,
            softWrap = false,
            maxLines = 1
        )
        // Speed diff row is hidden in UNC mode.
        if (!uncMode) {
            Text(
                text = "$arrow $value",
                color = speedColor,
                fontSize = (12f * scale).sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = (12f * scale).sp,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

/**
 * Builds one wheel's row. The rectangle colour is computed once from the temperature, and
 * alignRight picks the element order so the rectangle and suspension bar sit toward the grid
 * centre, mirroring FL/RL against FR/RR. The bar receives the same rectHeight and scale as the
 * rectangle.
 */
@Composable
fun TireVisualBlock(
    modifier: Modifier = Modifier,
    label: String,
    temp: Float,
    speed: Float,
    carSpeed: Float,
    alignRight: Boolean,
    rectWidth: Dp,
    rectHeight: Dp,
    scale: Float,
    measurementSystem: MeasurementSystem,
    showSuspensionBar: Boolean = false,
    suspensionLoad: Float = 0f
) {
    val bg = getTireColor(temp)

    // spacedBy scales the 4 dp gap between stats, rectangle and bar with the card, for example to
    // 8 dp at scale 2.0.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy((4f * scale).dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (alignRight) {
            // Stats to left
            TireInfoContent(temp, speed, carSpeed, true, scale, measurementSystem)
            // Rectangle
            TireRectangleContent(label, bg, rectWidth, rectHeight, scale)
            // Suspension bar on the inner side for right-aligned wheels (FL/RL)
            if (showSuspensionBar) {
                TireSuspensionBar(suspensionLoad, rectHeight, scale)
            }
        } else {
            // Suspension bar on the inner side for left-aligned wheels (FR/RR)
            if (showSuspensionBar) {
                TireSuspensionBar(suspensionLoad, rectHeight, scale)
            }
            // Rectangle
            TireRectangleContent(label, bg, rectWidth, rectHeight, scale)
            // Stats to right
            TireInfoContent(temp, speed, carSpeed, false, scale, measurementSystem)
        }
    }
}
