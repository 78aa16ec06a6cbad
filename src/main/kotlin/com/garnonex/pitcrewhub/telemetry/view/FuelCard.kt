/*
 * Renders a dashboard card for fuel or battery level, fuel per lap, laps left and estimated time
 * left, sized to the space it is given. FuelCard keeps remembered state across recompositions. It
 * samples fuel over a rolling window to get a smoothed burn rate, then turns that into a time-left
 * figure that changes at most every five seconds, preferring laps left times average lap duration.
 * Each pass reads the clock once, so the estimates move only when the card recomposes. FuelCard
 * passes a percentage and fraction to FuelReadoutWithBar, which shows the amount beside
 * FuelGaugeBar, an animated pill-shaped bar; FuelReadoutWithArc only forwards to
 * FuelReadoutWithBar.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import kotlin.math.min

/**
 * Time-left and burn-rate state is held with remember, so it survives recomposition but starts
 * over if the card leaves the composition; resetTrigger offers a way to clear it without that.
 */
@Composable
fun FuelCard(
        modifier: Modifier = Modifier,
        currentFuel: Float,
        fuelCapacity: Float,
        fuelPerLap: Float?,
        lapsLeft: Float?,
        measurementSystem: MeasurementSystem,
        avgLapDurationSec: Float? = null,
        resetTrigger: Int = 0,
        isTimeTrialMode: Boolean = false,
        isElectric: Boolean = fuelCapacity <= 0f
) {
    // A non-positive capacity counts as electric even when the caller passes isElectric = false
    // explicitly.
    val isEV = isElectric || fuelCapacity <= 0f

    // Time-left stabilisation: update at most every 5 seconds.
    var displayedTimeLeftSec by remember { mutableStateOf<Long?>(null) }
    // Zero means no time-left value has been computed yet, which forces the first update below.
    var lastTimeUpdateMs by remember { mutableStateOf(0L) }

    // Burn-rate sampling over a rolling window.
    var sampleFuel by remember { mutableStateOf(currentFuel) }
    // Zero marks that no sample window has started; the sampling block treats it as a first run.
    var sampleTimeMs by remember { mutableStateOf(0L) }
    // Null until a window has lasted at least 8 seconds with measurable consumption.
    var fuelBurnRatePerSec by remember { mutableStateOf<Float?>(null) }
    // Read once per composition so every comparison below uses the same timestamp.
    val now = getCurrentTimeMillis()

    // Clear all burn-rate and time-left state when resetTrigger increments, restarting the
    // sample window from the current fuel level.
    LaunchedEffect(resetTrigger) {
        // The effect also runs on the first composition with the default key 0, and this check
        // makes that run a no-op. The writes happen in a coroutine after composition, so they take
        // effect on the next recomposition.
        if (resetTrigger > 0) {
            fuelBurnRatePerSec = null
            sampleFuel = currentFuel
            sampleTimeMs = getCurrentTimeMillis()
            displayedTimeLeftSec = null
            lastTimeUpdateMs = 0L
        }
    }

    // Sampling is skipped for electric cars and time trials; the remembered values stay as they
    // were.
    if (!isEV && !isTimeTrialMode) {
        // A rise of more than 0.3 units is treated as a refuel. For example, sample 10.0 and
        // current 10.5 restart the window. Smaller rises fall to the else branch, where
        // consumption is negative and ignored.
        if (sampleTimeMs == 0L || currentFuel > sampleFuel + 0.3f) {
            // First run, or fuel rose by more than 0.3 → reset the window.
            sampleFuel = currentFuel
            sampleTimeMs = now
            fuelBurnRatePerSec = null
            displayedTimeLeftSec = null
        } else {
            val elapsedSec = (now - sampleTimeMs) / 1000f
            val consumed = sampleFuel - currentFuel

            // A window needs at least 8 seconds and more than 0.04 units used. For example, 10.0
            // falling to 9.8 over 10 s gives a rate of 0.02 per second.
            if (elapsedSec >= 8f && consumed > 0.04f) {
                // At least small, but valid burn; keep rolling window.
                val newRate = consumed / elapsedSec
                // Blends 70% old rate with 30% new rate: old 0.02 and new 0.03 give 0.023. The new
                // rate is measured from the same window start on every recomposition, so the blend
                // runs once per recomposition, not once per window.
                fuelBurnRatePerSec =
                        if (fuelBurnRatePerSec == null) newRate
                        else (fuelBurnRatePerSec!! * 0.7f + newRate * 0.3f)
                // Before 30 s the window keeps growing from its start; after that it restarts at
                // the current fuel and time.
                if (elapsedSec >= 30f) {
                    sampleFuel = currentFuel
                    sampleTimeMs = now
                }
            }
        }
    }

    // Update displayed time-left at most every 5 seconds.
    if (!isTimeTrialMode) {
        // Updates on the first pass, after 5 s, or as soon as a source for the estimate exists
        // while nothing is shown.
        val shouldUpdate =
                lastTimeUpdateMs == 0L ||
                        now - lastTimeUpdateMs >= 5000 ||
                        (displayedTimeLeftSec == null && (lapsLeft != null || fuelBurnRatePerSec != null))
        if (shouldUpdate) {
            // Needs positive laps left and a positive average lap time. For example, 3.5 laps × 92
            // s gives 322 s.
            val fromLaps =
                    if (lapsLeft != null && lapsLeft > 0f && avgLapDurationSec != null && avgLapDurationSec > 0f) {
                        (lapsLeft * avgLapDurationSec).toLong()
                    } else null

            // Remaining fuel divided by burn rate. For example, 12 units at 0.02 per second gives
            // 600 s. Rates at or below 0.0001, or an empty tank, give null.
            val fromFuelAndRate =
                    fuelBurnRatePerSec
                            ?.let { rate ->
                                if (rate > 0.0001f && currentFuel > 0f) {
                                    (currentFuel / rate).toLong()
                                } else null
                            }

            // The lap-based estimate wins whenever both are available.
            val newTime = fromLaps ?: fromFuelAndRate
            // A non-null estimate replaces the shown value at once, but a null one clears it only
            // after 5 s have passed since the last update.
            if (newTime != null || now - lastTimeUpdateMs >= 5000) {
                displayedTimeLeftSec = newTime
                lastTimeUpdateMs = now
            }
        }
    }

    val timeLeftText =
            if (isTimeTrialMode) "--:--"
            else {
                // Null or non-positive values show "--:--". Hours appear only when nonzero: 3725 s
                // shows as 1:02:05, and 322 s as 05:22.
                displayedTimeLeftSec?.takeIf { it > 0L }?.let { totalSec ->
                    val hours = totalSec / 3600
                    val minutes = (totalSec % 3600) / 60
                    val seconds = totalSec % 60
                    if (hours > 0) {
                        "${hours}:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
                    } else {
                        "${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
                    }
                }
                        ?: "--:--"
            }

    // The title switches between battery and fuel wording through the same electric check used for
    // sampling.
    DashboardCard(
            modifier = modifier,
            title = if (isEV) "Battery Stats" else "Fuel Stats",
            contentPadding = 0.dp
    ) {
        BoxWithConstraints(
                modifier = Modifier.fillMaxSize().padding(vertical = 0.dp),
                contentAlignment = Alignment.Center
        ) {
            // Scales against a 250×180 design size and takes the tighter axis. For example,
            // 500×270 gives min(2.0, 1.5) = 1.5, clamped to 0.35–5.0.
            val scaleW = maxWidth.value / 250f
            val scaleH = maxHeight.value / 180f
            val scale = min(scaleW, scaleH).coerceIn(0.35f, 5.0f)
            // In this mode the labels become shorter, the text larger, and the time-left row below
            // is hidden.
            val isUNC = com.garnonex.pitcrewhub.telemetry.view.LocalUncMode.current

            val pct =
                    if (isEV) {
                        // For electric cars, values in (0, 1] are treated as a fraction and
                        // multiplied by 100; larger values are taken as a percentage directly. For
                        // example, 0.42 becomes 42 and 63.7 becomes 63.
                        if (currentFuel > 0f)
                                if (currentFuel <= 1f)
                                        (currentFuel * 100).toInt().coerceIn(0, 100)
                                else currentFuel.toInt().coerceIn(0, 100)
                        else 100
                    } else {
                        // Truncates toward zero. For example, 23.4 of 60 gives 39.
                        if (fuelCapacity > 0f)
                                (currentFuel / fuelCapacity * 100).toInt().coerceIn(0, 100)
                        else 0
                    }
            // The bar fill is derived from the truncated percentage, so the fill and the text
            // always agree.
            val fraction = (pct / 100f).coerceIn(0f, 1f)

            Column(
                    modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = (6 * scale).dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
            ) {
                // Fuel readout with gauge bar
                FuelReadoutWithBar(
                        currentFuel = currentFuel,
                        fuelCapacity = fuelCapacity,
                        fraction = fraction,
                        percentage = pct,
                        scale = scale,
                        isUncMode = isUNC,
                        measurementSystem = measurementSystem,
                        isElectric = isEV
                )

                Spacer(
                        modifier = Modifier.height(if (isUNC) (6f * scale).dp else (3.5f * scale).dp)
                )

                // Per Lap + Laps Left side by side
                Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                                text = if (isUNC) "/LAP" else "Per Lap",
                                color = Color.Gray,
                                fontSize = (13 * scale).sp,
                                fontWeight = if (isUNC) FontWeight.Bold else FontWeight.Normal,
                                softWrap = false,
                                maxLines = 1
                        )
                        // Shows "--" for electric cars, time trials or when no per-lap figure is
                        // supplied; unit formatting is handled by SettingsManager.
                        Text(
                                text =
                                        if (!isEV && !isTimeTrialMode && fuelPerLap != null) {
                                            SettingsManager.formatFuelPerLap(
                                                    fuelPerLap,
                                                    measurementSystem
                                            )
                                        } else {
                                            "--"
                                        },
                                color = Color.White,
                                fontSize = if (isUNC) (32 * scale).sp else (21 * scale).sp,
                                fontWeight = FontWeight.Bold,
                                softWrap = false,
                                maxLines = 1
                        )
                    }
                    Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                                text = if (isUNC) "LAPS" else "Laps Left",
                                color = Color.Gray,
                                fontSize = (13 * scale).sp,
                                fontWeight = if (isUNC) FontWeight.Bold else FontWeight.Normal,
                                softWrap = false,
                                maxLines = 1
                        )
                        // Time trials show an infinity sign in place of a lap count; otherwise the
                        // value is shown to one decimal.
                        Text(
                                text =
                                        if (isTimeTrialMode) "∞"
                                        else
                                                lapsLeft?.let { formatFloat(it, decimals = 1) }
                                                        ?: "--",
                                color =
                                        if (isTimeTrialMode || isEV) Color(0xFF10B981)
                                        else
                                                lapsLeft?.let {
                                                    // Below 2 laps the value turns red, except for
                                                    // electric cars and time trials, which always stay
                                                    // green.
                                                    if (it < 2f) Color.Red else Color(0xFF10B981)
                                                }
                                                        ?: Color(0xFF10B981),
                                fontSize = if (isUNC) (32 * scale).sp else (21 * scale).sp,
                                fontWeight = FontWeight.Bold,
                                softWrap = false,
                                maxLines = 1
                        )
                    }
                }
                // The time-left row appears only outside the compact mode read above.
                if (!isUNC) {
                    Spacer(modifier = Modifier.height((2.5f * scale).dp))
                    Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Top
                        ) {
                            Text(
                                    text = "Time Left",
                                    color = Color.Gray,
                                    fontSize = (12 * scale).sp,
                                    softWrap = false,
                                    maxLines = 1
                            )
                            Text(
                                    text = timeLeftText,
                                    color = when {
                                        isTimeTrialMode -> Color(0xFF10B981)
                                        displayedTimeLeftSec == null -> Color.White
                                        displayedTimeLeftSec!! < 120L -> Color.Red
                                        displayedTimeLeftSec!! < 300L -> Color(0xFFF59E0B)
                                        else -> Color(0xFF10B981)
                                    },
                                    fontSize = (21 * scale).sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace,
                                    softWrap = false,
                                    maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Fuel amount and percentage next to a horizontal gauge bar. */
@Composable
fun FuelReadoutWithBar(
        currentFuel: Float,
        fuelCapacity: Float,
        fraction: Float,
        percentage: Int,
        scale: Float,
        isUncMode: Boolean,
        measurementSystem: MeasurementSystem,
        modifier: Modifier = Modifier,
        isElectric: Boolean = fuelCapacity <= 0f
) {
    // Compact mode uses larger text; every size is multiplied by the card's scale.
    val fuelTextSize = if (isUncMode) (44f * scale).sp else (26f * scale).sp
    val percentTextSize = if (isUncMode) (22f * scale).sp else (14f * scale).sp
    // Below 15% both the amount and the percentage turn red.
    val fuelTextColor = if (percentage < 15) Color.Red else Color.White
    val percentageTextColor = if (percentage < 15) Color.Red else Color.White
    val textSpacing = (10f * scale).dp
    val barSpacing = (2.5f * scale).dp

    Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
    ) {
        // Electric cars show a fixed label at 72% of the normal size instead of an amount.
        Text(
                text =
                        if (isElectric) {
                            "BATTERY"
                        } else {
                            SettingsManager.formatFuel(currentFuel, measurementSystem)
                        },
                color = fuelTextColor,
                fontSize = if (isElectric) (fuelTextSize.value * 0.72f).sp else fuelTextSize,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1
        )
        Spacer(modifier = Modifier.width(textSpacing))
        Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
        ) {
            Text(
                    text = "$percentage%",
                    color = percentageTextColor,
                    fontSize = percentTextSize,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1
            )
            Spacer(modifier = Modifier.height(barSpacing))
            // Receives the same percentage, so the bar's colour tiers match the text.
            FuelGaugeBar(fraction = fraction, percentage = percentage, scale = scale, isUncMode = isUncMode)
        }
    }
}

/**
 * Draws E and F labels around a canvas bar with four layers: track, gradient fill, border and
 * quarter ticks. The fill animates toward the new fraction.
 */
@Composable
fun FuelGaugeBar(
        fraction: Float,
        percentage: Int,
        scale: Float,
        isUncMode: Boolean,
        modifier: Modifier = Modifier
) {
    // Smooth animation so the gradient fill slides rather than snaps when fuel updates.
    val animFill by
            animateFloatAsState(
                    targetValue = fraction.coerceIn(0f, 1f),
                    label = "fuelBarProgress"
            )

    // Semantic gradient: changes as tank empties.
    val fillColors =
            when {
                // Colour tiers are chosen by percentage. For example, 35% falls in the amber tier
                // and 9% in the red one.
                percentage < 10 -> listOf(Color(0xFFB91C1C), Color(0xFFEF4444)) // Critical — red
                percentage < 20 -> listOf(Color(0xFFEA580C), Color(0xFFF97316)) // Very low — orange
                percentage < 40 -> listOf(Color(0xFFD97706), Color(0xFFFBBF24)) // Low — amber
                else -> listOf(Color(0xFF059669), Color(0xFF10B981), Color(0xFF34D399)) // Normal — green
            }

    // Bar width and height scale with the card; compact mode makes the bar longer and thicker.
    val totalW = if (isUncMode) (68f * scale).dp else (52f * scale).dp
    val h = if (isUncMode) (7.5f * scale).dp else (6f * scale).dp
    val labelSz = if (isUncMode) (9.5f * scale).sp else (8.5f * scale).sp

    Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
    ) {
        // E turns red below 15%, the same threshold as the readout text.
        Text(
                text = "E",
                color = if (percentage < 15) Color(0xFFEF4444) else Color(0xFF9CA3AF),
                fontSize = labelSz,
                fontWeight = FontWeight.ExtraBold,
                softWrap = false,
                maxLines = 1
        )
        Spacer(modifier = Modifier.width((3.5f * scale).dp))

        Canvas(modifier = Modifier.size(totalW, h)) {
            val w = size.width
            val bh = size.height
            // A corner radius of half the height gives the track and fill rounded ends.
            val cr = bh / 2f
            val rr = CornerRadius(cr, cr)

            // — Track ————————————————————————————————————————————
            drawRoundRect(
                    color = Color(0x35FFFFFF),
                    size = Size(w, bh),
                    cornerRadius = rr
            )

            // — Fill ————————————————————————————————————————————
            val fillW = (w * animFill).coerceIn(0f, w)
            // Skips drawing when the animated fill is zero, so an empty tank shows only the track.
            if (fillW > 0f) {
                // The gradient spans the full track width rather than the fill width, so a
                // half-full bar shows only the first half of the colours.
                drawRoundRect(
                        brush = Brush.horizontalGradient(fillColors, startX = 0f, endX = w),
                        size = Size(fillW, bh),
                        cornerRadius = rr
                )
            }

            // — Border ——————————————————————————————————————————
            drawRoundRect(
                    color = Color(0x25FFFFFF),
                    size = Size(w, bh),
                    cornerRadius = rr,
                    style = Stroke(width = (0.9f * scale).coerceAtLeast(0.75f))
            )

            // — Quarter ticks ———————————————————————————————————
            val tw = (1.1f * scale).coerceAtLeast(1.0f)
            // Ticks sit at 25%, 50% and 75% of the width.
            for (q in floatArrayOf(0.25f, 0.5f, 0.75f)) {
                val x = w * q
                // Ticks the fill has reached are drawn dark over the gradient; the rest are drawn
                // light over the track.
                val done = animFill >= q
                val tc = if (done) Color(0xC012161A) else Color(0x60FFFFFF)
                // The middle tick uses a smaller inset and a thicker stroke, so it stands out from
                // the other two.
                val inset = if (q == 0.5f) 0.5f else 1.2f
                drawLine(
                        color = tc,
                        start = Offset(x, inset),
                        end = Offset(x, bh - inset),
                        strokeWidth = if (q == 0.5f) tw * 1.25f else tw
                )
            }
        }

        Spacer(modifier = Modifier.width((3.5f * scale).dp))
        // F turns green at 95% or more.
        Text(
                text = "F",
                color = if (percentage >= 95) Color(0xFF10B981) else Color(0xFF9CA3AF),
                fontSize = labelSz,
                fontWeight = FontWeight.ExtraBold,
                softWrap = false,
                maxLines = 1
        )
    }
}

/** @deprecated Use [FuelReadoutWithBar] instead. */
@Deprecated(
        message = "Use FuelReadoutWithBar",
        replaceWith =
                ReplaceWith(
                        "FuelReadoutWithBar(currentFuel, fuelCapacity, fraction, percentage, scale, isUncMode, measurementSystem, modifier)"
                )
)
/**
 * Forwards every argument except isElectric, so the callee's default applies: electric only when
 * capacity is non-positive.
 */
@Composable
fun FuelReadoutWithArc(
        currentFuel: Float,
        fuelCapacity: Float,
        fraction: Float,
        percentage: Int,
        scale: Float,
        isUncMode: Boolean,
        measurementSystem: MeasurementSystem,
        modifier: Modifier = Modifier
) {
    FuelReadoutWithBar(
            currentFuel = currentFuel,
            fuelCapacity = fuelCapacity,
            fraction = fraction,
            percentage = percentage,
            scale = scale,
            isUncMode = isUncMode,
            measurementSystem = measurementSystem,
            modifier = modifier
    )
}
