/*
 * Turns one telemetry frame into a handling-balance reading and draws it as a dashboard card.
 * calculateHandlingBalance compares the measured yaw rate with a yaw rate expected from steering
 * angle and speed, and returns a snapshot holding a signed index in [-1, 1], a handling state and
 * a corner phase. HandlingBalanceView recomputes that snapshot whenever data changes, animates a
 * horizontal gauge toward the index, and feeds a remembered history buffer that it plots as a
 * trace. HandlingBalanceCard only wraps the view in a titled DashboardCard, and handlingStateColor
 * gives the one color used by the badge, the gauge fill, the trace and the balance readout.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * A negative index means the car rotates less than the steering asks for (understeer) and a
 * positive one means it rotates more (oversteer); null data gives a zeroed STRAIGHT snapshot.
 */
fun calculateHandlingBalance(data: GTData?): HandlingBalanceSnapshot {
    if (data == null) {
        return HandlingBalanceSnapshot(
            balanceIndex = 0f,
            state = HandlingState.STRAIGHT,
            phase = CornerPhase.STRAIGHT,
            steeringDeg = 0f,
            yawDegPerSec = 0f,
            hasExtendedSteering = false
        )
    }

    // A non-finite yaw rate counts as no rotation, so NaN cannot spread into the index.
    val yawRadPerSec = if (data.angularVelocityY.isFinite()) data.angularVelocityY else 0f
    // Radians to degrees (180/π); the degree value is used only for display.
    val yawDegPerSec = yawRadPerSec * 57.295776f
    // Steering counts as available only when wheelRotationRadians is finite; without it steering
    // is forced to 0 and the result below is always STRAIGHT.
    val hasExtendedSteering = !data.wheelRotationRadians.isNaN() && data.wheelRotationRadians.isFinite()
    val rawSteering = if (hasExtendedSteering) data.steeringAngleDegrees else 0f
    // The steering sign is flipped so it can be compared directly with the yaw sign in the
    // counter-steer test and in turnDirection.
    val driverTurnSteering = -rawSteering
    val speedKmh = if (data.carSpeed.isFinite()) data.carSpeed else 0f
    val speedMps = speedKmh / 3.6f

    // Example: at 15 km/h the result is always STRAIGHT; at 100 km/h with 3° of steering and 0.04
    // rad/s of yaw it is STRAIGHT too, but 5° of steering or 0.06 rad/s of yaw passes. Raw
    // steering and yaw are still returned for the readouts.
    if (!hasExtendedSteering || speedKmh < 18f || (abs(driverTurnSteering) < 4.5f && abs(yawRadPerSec) < 0.055f)) {
        return HandlingBalanceSnapshot(
            balanceIndex = 0f,
            state = HandlingState.STRAIGHT,
            phase = CornerPhase.STRAIGHT,
            steeringDeg = rawSteering,
            yawDegPerSec = yawDegPerSec,
            hasExtendedSteering = hasExtendedSteering
        )
    }

    // Brake is tested first, so braking above 15 while the throttle is above 35 still counts as
    // ENTRY.
    val phase = when {
        data.brake > 15f -> CornerPhase.ENTRY
        data.throttle > 35f -> CornerPhase.EXIT
        else -> CornerPhase.APEX
    }

    // The divisor grows with speed squared. At 30 m/s the factor is 1 + 0.00028·900 = 1.252, so
    // 30° of steering expects 30·32/(6000·1.252) ≈ 0.128 rad/s.
    val slipDegFactor = 1f + 0.00028f * speedMps * speedMps
    val expectedYawRate = driverTurnSteering * (speedMps + 2f) / (6000f * slipDegFactor)
    // Counter-steer needs real rotation (above 0.12 rad/s) and real steering (above 12°) with
    // opposite signs; it takes priority over the normal balance.
    val isCounterSteer = abs(yawRadPerSec) > 0.12f &&
        abs(driverTurnSteering) > 12f &&
        yawRadPerSec.sign != driverTurnSteering.sign

    if (isCounterSteer) {
        // Example: yaw 0.3 rad/s and steering 36° give (0.3 + 0.2)·1.35 = 0.675. The index is
        // always positive here, at least 0.55, so the gauge sits on the oversteer side.
        val severity = (abs(yawRadPerSec) + abs(driverTurnSteering) / 180f) * 1.35f
        return HandlingBalanceSnapshot(
            balanceIndex = severity.coerceIn(0.55f, 1f),
            state = HandlingState.COUNTER_STEER,
            phase = phase,
            steeringDeg = rawSteering,
            yawDegPerSec = yawDegPerSec,
            hasExtendedSteering = hasExtendedSteering
        )
    }

    // Below 5° of steering, the turn direction is taken from the rotation itself.
    val turnDirection = when {
        abs(driverTurnSteering) >= 5f -> driverTurnSteering.sign
        else -> yawRadPerSec.sign
    }
    val expectedAbs = abs(expectedYawRate)
    // Positive when the car rotates toward the turn; rotation against the turn comes out negative
    // and reads as understeer.
    val actualInTurn = yawRadPerSec * turnDirection
    val error = actualInTurn - expectedAbs
    // Normalizacion con minimo fijo para la escala del error.
    val errorScale = (0.24f + expectedAbs * 0.45f).coerceAtLeast(0.22f)
    val rawBalance = (error / errorScale).coerceIn(-1f, 1f)
    // Con poco volante (< 12 grados) el subviraje se atenua proporcionalmente.
    val balance = if (rawBalance < 0f && abs(driverTurnSteering) < 12f) {
        // Example: 6° of steering with a raw index of −0.5 gives −0.5·6/12 = −0.25. Oversteer is
        // never scaled down.
        rawBalance * (abs(driverTurnSteering) / 12f)
    } else {
        rawBalance
    }

    // The band from −0.2 to 0.2 is NEUTRAL; the gauge shades the same band.
    val state = when {
        balance <= -0.2f -> HandlingState.UNDERSTEER
        balance >= 0.2f -> HandlingState.OVERSTEER
        else -> HandlingState.NEUTRAL
    }

    return HandlingBalanceSnapshot(
        balanceIndex = balance,
        state = state,
        phase = phase,
        steeringDeg = rawSteering,
        yawDegPerSec = yawDegPerSec,
        hasExtendedSteering = hasExtendedSteering
    )
}

@Composable
fun HandlingBalanceCard(
    data: GTData?,
    modifier: Modifier = Modifier
) {
    // DashboardCard receives the modifier and the title; the view fills whatever space it gives.
    DashboardCard(
        modifier,
        "Handling Balance"
    ) {
        HandlingBalanceView(
            data = data,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
fun HandlingBalanceView(
    data: GTData?,
    modifier: Modifier = Modifier
) {
    // The snapshot is recomputed only when data differs from the previous key, not on every
    // recomposition.
    val snapshot = remember(data) { calculateHandlingBalance(data) }
    // A 90 ms tween smooths the gauge between frames; the text readouts use the unanimated
    // snapshot.
    val animatedBalance by animateFloatAsState(
        targetValue = snapshot.balanceIndex,
        animationSpec = tween(90)
    )
    val historySize = 150
    // Not keyed on data, so the history survives across frames and is lost only when this
    // composable leaves the composition.
    val balanceHistory = remember { HandlingHistoryBuffer(historySize) }
    // The buffer is not Compose state itself; bumping this counter after each push is what
    // triggers a redraw of the trace.
    var historyRevision by remember { mutableStateOf(0) }

    // Runs again when either the packet id or the index changes. Only even packet ids are stored,
    // which halves the sampling rate, except that the first sample is always taken so the trace
    // can begin.
    LaunchedEffect(data?.packageId, snapshot.balanceIndex) {
        if (data != null && (data.packageId % 2 == 0 || balanceHistory.count == 0)) {
            balanceHistory.push(snapshot.balanceIndex)
            historyRevision++
        }
    }

    // Lectura del contador para recomponer cuando cambia el historial.
    val revision = historyRevision
    val stateColor = handlingStateColor(snapshot.state)
    val stateText = when (snapshot.state) {
        HandlingState.UNDERSTEER -> "UNDERSTEER"
        HandlingState.NEUTRAL -> "NEUTRAL ROTATION"
        HandlingState.OVERSTEER -> "OVERSTEER"
        HandlingState.COUNTER_STEER -> "COUNTER-STEER!"
        // A STRAIGHT state without steering data is labelled as needing the extended stream, since
        // the calculation cannot run without it.
        HandlingState.STRAIGHT -> if (snapshot.hasExtendedSteering) "STRAIGHT" else "EXTENDED UDP REQ"
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        // Compact layouts hide the legend row and shrink the fonts and the gauge height.
        val compact = maxHeight < 135.dp || maxWidth < 210.dp

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(stateColor.copy(alpha = 0.16f))
                        .border(1.dp, stateColor.copy(alpha = 0.50f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = stateText,
                        color = stateColor,
                        fontSize = if (compact) 9.sp else 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1
                    )
                }
                Text(
                    text = snapshot.phase.label,
                    color = Color(0xFF94A3B8),
                    fontSize = if (compact) 8.sp else 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                if (!compact) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("◄ PUSH / SCRUB", color = Color(0xFF38BDF8), fontSize = 8.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                        Text("NEUTRAL", color = Color(0xFF22C55E), fontSize = 8.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                        Text("ROTATE / SLIDE ►", color = Color(0xFFF97316), fontSize = 8.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                    }
                }

                Canvas(modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compact) 14.dp else 18.dp)
                ) {
                    val w = size.width
                    val h = size.height
                    val center = w * 0.5f
                    // The shaded band covers ±10% of the width, and since the fill length is
                    // |value|·w/2, that equals the ±0.2 NEUTRAL thresholds.
                    val neutralHalf = w * 0.10f
                    drawRoundRect(
                        color = Color(0xFF0F172A),
                        topLeft = Offset.Zero,
                        size = Size(w, h),
                        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                    )
                    drawRoundRect(
                        color = Color(0xFF1E293B),
                        topLeft = Offset.Zero,
                        size = Size(w, h),
                        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                        style = Stroke(width = 1.dp.toPx())
                    )
                    drawRect(
                        color = Color(0xFF22C55E).copy(alpha = 0.16f),
                        topLeft = Offset(center - neutralHalf, 1.dp.toPx()),
                        size = Size(neutralHalf * 2f, h - 2.dp.toPx())
                    )

                    val value = animatedBalance.coerceIn(-1f, 1f)
                    // The fill grows from the center to the left for understeer and to the right
                    // for oversteer.
                    val amount = abs(value) * (w * 0.50f)
                    // Fills of 1.5 px or less are skipped so a near-zero value draws nothing.
                    if (amount > 1.5f) {
                        val left = if (value < 0f) center - amount else center
                        drawRoundRect(
                            color = stateColor.copy(alpha = 0.85f),
                            topLeft = Offset(left, 2.dp.toPx()),
                            size = Size(amount, h - 4.dp.toPx()),
                            cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx())
                        )
                    }

                    drawLine(
                        color = Color(0xFFCBD5E1).copy(alpha = 0.7f),
                        start = Offset(center, 0f),
                        end = Offset(center, h),
                        strokeWidth = 1.2f.dp.toPx()
                    )

                    // The needle uses 48% of the width instead of 50% and is clamped 2 px from
                    // each edge so the dot stays visible at ±1.
                    val needleX = (center + value * (w * 0.48f)).coerceIn(2f, w - 2f)
                    drawCircle(
                        color = Color.White,
                        radius = (h * 0.30f).coerceAtLeast(3f),
                        center = Offset(needleX, h * 0.5f)
                    )
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF0F172A).copy(alpha = 0.68f))
                    .border(1.dp, Color(0xFF1E293B), RoundedCornerShape(6.dp))
                    .padding(horizontal = 4.dp, vertical = 3.dp)
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    val mid = h * 0.5f
                    // The trace scales values by 44% of the height, so ±0.2 lands at ±8.8%, just
                    // inside this ±10% band.
                    val neutralBand = h * 0.10f

                    drawRect(
                        color = Color(0xFF22C55E).copy(alpha = 0.08f),
                        topLeft = Offset(0f, mid - neutralBand),
                        size = Size(w, neutralBand * 2f)
                    )
                    drawLine(
                        color = Color(0xFF334155),
                        start = Offset(0f, mid),
                        end = Offset(w, mid),
                        strokeWidth = 1.dp.toPx()
                    )

                    // A path needs at least two points, so a single sample draws no trace.
                    val count = balanceHistory.count
                    if (count >= 2) {
                        val path = Path()
                        for (i in 0 until count) {
                            val value = balanceHistory.getOldestToNewest(i)
                            // The spacing is based on capacity, not count, so a partly filled
                            // history covers only the left part of the plot. With 150 slots,
                            // sample 149 reaches the right edge.
                            val x = i.toFloat() / (balanceHistory.capacity - 1).coerceAtLeast(1) * w
                            // Values are clamped to 1 px inside the plot so the stroke is not cut
                            // off.
                            val y = (mid - value * (h * 0.44f)).coerceIn(1f, h - 1f)
                            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        drawPath(
                            path = path,
                            color = stateColor,
                            style = Stroke(width = 1.8f.dp.toPx())
                        )
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "STEER ${snapshot.steeringDeg.roundToInt()}°",
                    color = Color(0xFFCBD5E1),
                    fontSize = if (compact) 8.sp else 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace
                )
                // Only positive values get an explicit plus sign; zero shows as "0%" and negative
                // values already carry a minus.
                val pct = (snapshot.balanceIndex * 100f).roundToInt()
                Text(
                    text = "BAL ${if (pct > 0) "+$pct%" else "$pct%"}",
                    color = stateColor,
                    fontSize = if (compact) 9.sp else 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = "YAW ${snapshot.yawDegPerSec.roundToInt()}°/s",
                    color = Color(0xFFCBD5E1),
                    fontSize = if (compact) 8.sp else 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}

/**
 * These color literals match the legend labels: the push color for understeer, green for neutral
 * and orange for oversteer.
 */
private fun handlingStateColor(state: HandlingState): Color {
    return when (state) {
        HandlingState.UNDERSTEER -> Color(0xFF38BDF8)
        HandlingState.NEUTRAL -> Color(0xFF22C55E)
        HandlingState.OVERSTEER -> Color(0xFFF97316)
        HandlingState.COUNTER_STEER -> Color(0xFFEF4444)
        HandlingState.STRAIGHT -> Color(0xFF94A3B8)
    }
}
