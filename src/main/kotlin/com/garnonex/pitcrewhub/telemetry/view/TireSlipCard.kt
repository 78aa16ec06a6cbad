/*
 * Turns one telemetry packet into per-wheel slip figures and draws them as a four-corner dashboard
 * card. calculateWheelSlipMetric converts each wheel's angular velocity and tyre radius into a
 * road speed, compares it with car speed to get a signed slip percent, and sorts the result into a
 * zone. calculateTireSlipState runs that for all four corners and adds assist cut percentages,
 * flag bits and a headline. TireSlipView remembers that state per packet, feeds the slips into a
 * peak-hold object kept across recompositions, and lays out a headline row above a 2x2 grid of
 * corner tiles. Each tile draws a centered bar where negative slip grows left and positive slip
 * grows right, coloured through zoneColor.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.telemetry.protocol.GTData

import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Lockup colour, used by zoneColor and by the held lockup peak marker.
 */
private val TireDanger = Color(0xFFEF4444)
/**
 * Colour of the ABS cut badge.
 */
private val TireAssist = Color(0xFFF59E0B)

/**
 * Returns wheel road speed, signed slip and zone for one corner; slip is positive when the wheel
 * turns faster than the car moves and negative when slower. Example: radius 0.33 m at 50 rad/s
 * gives 3.6*0.33*50 = 59.4 km/h; at a car speed of 55 km/h the reference is 55, so slip is
 * (59.4-55)/55*100 = 8%, which is at least 7.5 and so WHEELSPIN.
 */
fun calculateWheelSlipMetric(
    wheelVelocityRadPerSec: Float,
    tyreRadiusMeters: Float,
    carSpeedKmh: Float,
    throttlePct: Float,
    brakePct: Float
): WheelSlipMetric {
    // NaN, infinite, zero or negative car speed counts as standing still, so the later comparisons
    // and the division see 0.
    val safeCarSpeed = if (!carSpeedKmh.isFinite() || carSpeedKmh <= 0f) 0f else carSpeedKmh
    // Wheel speed is forced to 0 for non-finite inputs or a radius of 0.05 m or less; the absolute
    // value means a wheel turning backwards reports the same speed as one turning forwards.
    val wheelSpeedKmh = if (
        !wheelVelocityRadPerSec.isFinite() ||
        !tyreRadiusMeters.isFinite() ||
        tyreRadiusMeters <= 0.05f
    ) {
        0f
    } else {
        // (m/s) * 3.6 = km/h
        (3.6f * tyreRadiusMeters * wheelVelocityRadPerSec).absoluteValue
    }

    // Below 3 km/h on both car and wheel the ratio means little, so the corner reports zero slip
    // and NEUTRAL while still passing on the measured wheel speed.
    if (safeCarSpeed < 3f && wheelSpeedKmh < 3f) {
        return WheelSlipMetric(
            wheelSpeedKmh = wheelSpeedKmh,
            slipPercent = 0f,
            zone = WheelSlipZone.NEUTRAL
        )
    }

    // Guard against low-speed singularities while still showing burnout spikes.
    val referenceSpeed = max(safeCarSpeed, 12f)
    // Clamped to ±100. Example: car 0 km/h and wheel 20 km/h divide by the 12 km/h floor to give
    // 166.7, which clamps to 100; car 5 and wheel 10 give 5/12*100 ≈ 41.7 instead of the 100 that
    // dividing by 5 would give.
    val slipPercent = ((wheelSpeedKmh - safeCarSpeed) / referenceSpeed * 100f)
        .coerceIn(-100f, 100f)

    // Order matters: the hard thresholds are tested first, so exactly -8 is LOCKUP and exactly 7.5
    // is WHEELSPIN even though the grip ranges include those ends. The grip window needs more than
    // 4% pedal on the matching side: -5% slip with 20% brake is OPTIMAL_GRIP, the same slip with
    // no brake is NEUTRAL, and braking-side slip with only throttle applied also stays NEUTRAL.
    val zone = when {
        slipPercent <= -8f -> WheelSlipZone.LOCKUP
        slipPercent >= 7.5f -> WheelSlipZone.WHEELSPIN
        (brakePct > 4f && slipPercent in -8f..-2f) ||
            (throttlePct > 4f && slipPercent in 1.8f..7.5f) -> WheelSlipZone.OPTIMAL_GRIP
        else -> WheelSlipZone.NEUTRAL
    }

    return WheelSlipMetric(
        wheelSpeedKmh = wheelSpeedKmh,
        slipPercent = slipPercent,
        zone = zone
    )
}

/**
 * Builds the whole card state from one packet; a null packet gives four neutral zero corners, no
 * assist cuts or flags, and a NO SIGNAL headline.
 */
fun calculateTireSlipState(data: GTData?): TireSlipState {
    if (data == null) {
        val empty = WheelSlipMetric(wheelSpeedKmh = 0f, slipPercent = 0f, zone = WheelSlipZone.NEUTRAL)
        return TireSlipState(
            fl = empty,
            fr = empty,
            rl = empty,
            rr = empty,
            absCutPercent = 0,
            tcsCutPercent = 0,
            isTcsFlagActive = false,
            isAsmFlagActive = false,
            headlineLabel = "NO SIGNAL",
            headlineZone = WheelSlipZone.NEUTRAL
        )
    }

    // All four corners share car speed, throttle and brake; only wheel velocity and tyre radius
    // differ per corner.
    val fl = calculateWheelSlipMetric(
        wheelVelocityRadPerSec = data.wheelVelocityFL,
        tyreRadiusMeters = data.tyreRadiusFL,
        carSpeedKmh = data.carSpeed,
        throttlePct = data.throttle,
        brakePct = data.brake
    )
    val fr = calculateWheelSlipMetric(
        wheelVelocityRadPerSec = data.wheelVelocityFR,
        tyreRadiusMeters = data.tyreRadiusFR,
        carSpeedKmh = data.carSpeed,
        throttlePct = data.throttle,
        brakePct = data.brake
    )
    val rl = calculateWheelSlipMetric(
        wheelVelocityRadPerSec = data.wheelVelocityRL,
        tyreRadiusMeters = data.tyreRadiusRL,
        carSpeedKmh = data.carSpeed,
        throttlePct = data.throttle,
        brakePct = data.brake
    )
    val rr = calculateWheelSlipMetric(
        wheelVelocityRadPerSec = data.wheelVelocityRR,
        tyreRadiusMeters = data.tyreRadiusRR,
        carSpeedKmh = data.carSpeed,
        throttlePct = data.throttle,
        brakePct = data.brake
    )

    // The cut percent counts only while the packet reports ABS intervening; otherwise it is 0
    // whatever the raw value. It is rounded and clamped to 0..100, so 104.6 becomes 100.
    val absCutPct = if (data.isAbsIntervening) {
        data.absCutPercent.roundToInt().coerceIn(0, 100)
    } else {
        0
    }

    val tcsCutPct = if (data.isTcsIntervening) {
        data.tcsCutPercent.roundToInt().coerceIn(0, 100)
    } else {
        0
    }

    // Bit 11 of the packet flags is read as the TCS flag and bit 10 as the ASM flag; each is true
    // when its bit is set, whatever the other bits hold.
    val tcsFlagBit = 1 shl 11
    val asmFlagBit = 1 shl 10
    val isTcsFlagActive = (data.flags.toInt() and tcsFlagBit) != 0
    val isAsmFlagActive = (data.flags.toInt() and asmFlagBit) != 0

    // The first value of each pair is the label used in the headline, and list order decides ties:
    // minByOrNull and maxByOrNull keep the first corner with the extreme value, so FL wins over RR
    // on equal slip.
    val allCorners = listOf("FL" to fl, "FR" to fr, "RL" to rl, "RR" to rr)
    val worstLockup = allCorners.minByOrNull { it.second.slipPercent }
    val worstSpin = allCorners.maxByOrNull { it.second.slipPercent }

    // Lockup outranks wheelspin, which outranks any grip-window corner. Example: FL at -12.4 and
    // RR at +9 give "LOCKUP FL -12%"; the minus comes from the number itself, while the spin label
    // adds its own plus. The thresholds equal those in calculateWheelSlipMetric, so a LOCKUP or
    // SPIN headline always names a corner in that same zone.
    val headline = when {
        worstLockup != null && worstLockup.second.slipPercent <= -8f ->
            "LOCKUP ${worstLockup.first} ${worstLockup.second.slipPercent.roundToInt()}%" to WheelSlipZone.LOCKUP

        worstSpin != null && worstSpin.second.slipPercent >= 7.5f ->
            "SPIN ${worstSpin.first} +${worstSpin.second.slipPercent.roundToInt()}%" to WheelSlipZone.WHEELSPIN

        allCorners.any { it.second.zone == WheelSlipZone.OPTIMAL_GRIP } ->
            "PEAK GRIP WINDOW" to WheelSlipZone.OPTIMAL_GRIP

        else ->
            "CLEAN ROLLING" to WheelSlipZone.NEUTRAL
    }

    return TireSlipState(
        fl = fl,
        fr = fr,
        rl = rl,
        rr = rr,
        absCutPercent = absCutPct,
        tcsCutPercent = tcsCutPct,
        isTcsFlagActive = isTcsFlagActive,
        isAsmFlagActive = isAsmFlagActive,
        headlineLabel = headline.first,
        headlineZone = headline.second
    )
}

/**
 * Puts TireSlipView inside the shared DashboardCard under the "Tire Slip" title and lets the view
 * fill the card.
 */
@Composable
fun TireSlipCard(data: GTData?, modifier: Modifier = Modifier) {
    DashboardCard(
        modifier = modifier,
        title = "Tire Slip"
    ) {
        TireSlipView(
            data = data,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
fun TireSlipView(data: GTData?, modifier: Modifier = Modifier) {
    // Keyed on the packet, so the state is recomputed only when a different data value arrives,
    // not on every recomposition.
    val slipState = remember(data) { calculateTireSlipState(data) }
    // Retain rolling peak slip markers across frames while the view is active.
    val peakHold = remember { PeakSlipHoldState() }
    // Counter bumped after each peak-hold update; its value is never drawn.
    var holdTick by remember { mutableStateOf(0) }
    // The effect restarts when the packet id or the FL or RR slip changes; each run passes all
    // four current slips to the hold in FL, FR, RL, RR order, the same order as the indices 0..3
    // the tiles read below.
    LaunchedEffect(
        data?.packageId,
        slipState.fl.slipPercent,
        slipState.rr.slipPercent
    ) {
        peakHold.update(
            fl = slipState.fl.slipPercent,
            fr = slipState.fr.slipPercent,
            rl = slipState.rl.slipPercent,
            rr = slipState.rr.slipPercent
        )
        holdTick++
    }
    // Reading the tick makes this view recompose after each peak-hold update.
    val peakSnapshotTick = holdTick

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 6.dp, vertical = 4.dp)
    ) {
        // Either dimension under its limit switches to compact sizing, e.g. a 300×120 dp area is
        // compact because of its height; compact tightens spacing and fonts and hides the legend
        // and each tile's footer row.
        val compact = maxHeight < 135.dp || maxWidth < 210.dp
        // The headline colour follows the headline zone, not any single corner.
        val headlineColor = zoneColor(slipState.headlineZone)

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 5.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Headline pill: tinted fill and border taken from the same zone colour at
                // different alpha values.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(headlineColor.copy(alpha = 0.16f))
                        .border(1.dp, headlineColor.copy(alpha = 0.45f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = slipState.headlineLabel,
                        color = headlineColor,
                        fontSize = if (compact) 9.sp else 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The ABS badge appears only with a nonzero cut; since the cut is 0 whenever
                    // ABS is not intervening, the badge disappears then too.
                    if (slipState.absCutPercent > 0) {
                        AssistCutBadge(
                            label = "ABS -${slipState.absCutPercent}%",
                            color = TireAssist,
                            compact = compact
                        )
                    }
                    // The TCS badge shows a percent when there is a cut, or a plain "TCS" when
                    // only the flag bit is set.
                    if (slipState.tcsCutPercent > 0 || slipState.isTcsFlagActive) {
                        val label = if (slipState.tcsCutPercent > 0) {
                            "TCS -${slipState.tcsCutPercent}%"
                        } else {
                            "TCS"
                        }
                        AssistCutBadge(
                            label = label,
                            color = Color(0xFFA855F7),
                            compact = compact
                        )
                    }
                    // The LOCK/SPIN legend fills this space only when no assist badge is shown and
                    // the card is not compact.
                    if (slipState.absCutPercent == 0 && slipState.tcsCutPercent == 0 && !slipState.isTcsFlagActive && !compact) {
                        Text(
                            text = "LOCK \u25c4 0 \u25ba SPIN",
                            color = Color(0xFF64748B),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }

            // Two equal-weight rows split the remaining height: the front row holds FL and FR, the
            // rear row RL and RR, each tile taking half the width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp)
            ) {
                WheelSlipCornerCell(
                    cornerLabel = "FL",
                    metric = slipState.fl,
                    peakNeg = peakHold.peakNegative[0],
                    peakPos = peakHold.peakPositive[0],
                    compact = compact,
                    modifier = Modifier.weight(1f).fillMaxHeight()
                )
                WheelSlipCornerCell(
                    cornerLabel = "FR",
                    metric = slipState.fr,
                    peakNeg = peakHold.peakNegative[1],
                    peakPos = peakHold.peakPositive[1],
                    compact = compact,
                    modifier = Modifier.weight(1f).fillMaxHeight()
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp)
            ) {
                WheelSlipCornerCell(
                    cornerLabel = "RL",
                    metric = slipState.rl,
                    peakNeg = peakHold.peakNegative[2],
                    peakPos = peakHold.peakPositive[2],
                    compact = compact,
                    modifier = Modifier.weight(1f).fillMaxHeight()
                )
                WheelSlipCornerCell(
                    cornerLabel = "RR",
                    metric = slipState.rr,
                    peakNeg = peakHold.peakNegative[3],
                    peakPos = peakHold.peakPositive[3],
                    compact = compact,
                    modifier = Modifier.weight(1f).fillMaxHeight()
                )
            }
        }
    }
}

/**
 * Small rounded label for assist cuts; one colour drives the text, a 20% fill and a 60% border.
 */
@Composable
private fun AssistCutBadge(
    label: String,
    color: Color,
    compact: Boolean
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.2f))
            .border(1.dp, color.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp)
    ) {
        Text(
            text = label,
            color = color,
            fontSize = if (compact) 8.sp else 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * One corner tile: a header with the corner name and rounded signed slip, the slip bar, and, when
 * not compact, wheel speed and a zone word.
 */
@Composable
private fun WheelSlipCornerCell(
    cornerLabel: String,
    metric: WheelSlipMetric,
    peakNeg: Float,
    peakPos: Float,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    val activeColor = zoneColor(metric.zone)
    val slipRounded = metric.slipPercent.roundToInt()
    // Negative values carry their own minus sign, so only positive values get a plus; a slip of
    // 0.4 rounds to 0 and shows "0%".
    val slipLabel = if (slipRounded > 0) "+$slipRounded%" else "$slipRounded%"

    // Only lockup and wheelspin give the tile a border in the zone colour; grip and neutral keep a
    // fixed border.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFF0F172A).copy(alpha = 0.72f))
            .border(
                1.dp,
                if (metric.zone == WheelSlipZone.LOCKUP ||
                    metric.zone == WheelSlipZone.WHEELSPIN
                ) {
                    activeColor.copy(alpha = 0.65f)
                } else {
                    Color(0xFF1E293B)
                },
                RoundedCornerShape(6.dp)
            )
            .padding(horizontal = if (compact) 5.dp else 7.dp, vertical = if (compact) 3.dp else 5.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = cornerLabel,
                color = Color(0xFF94A3B8),
                fontSize = if (compact) 9.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            Text(
                text = slipLabel,
                color = activeColor,
                fontSize = if (compact) 10.sp else 12.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.Monospace
            )
        }

        // Slip bar: lockup grows left of center, wheelspin right, with the grip window shaded on both sides.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (compact) 10.dp else 14.dp)
        ) {
            val w = size.width
            val h = size.height

            // Half the width spans 40% slip on each side of the center. Example with w = 200 px:
            // midX is 100, so -10% slip fills 25 px from 75 to 100, and +40% or more fills to 200.
            val midX = w * 0.5f
            val halfScale = w * 0.5f
            val maxScalePct = 40f
            drawRoundRect(
                color = Color(0xFF1E293B),
                topLeft = Offset.Zero,
                size = androidx.compose.ui.geometry.Size(w, h),
                cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx())
            )

            // Grip bands run from 2% to 8% slip on each side; with w = 200 px they cover 80..95
            // and 105..120 px. They are drawn before the fill, so the fill paints over them.
            val optimalInnerPct = 2f
            val optimalOuterPct = 8f
            val optimalInnerOffset = (optimalInnerPct / maxScalePct) * halfScale
            val optimalOuterOffset = (optimalOuterPct / maxScalePct) * halfScale
            drawRect(
                color = Color(0xFF22C55E).copy(alpha = 0.18f),
                topLeft = Offset(midX - optimalOuterOffset, 0f),
                size = androidx.compose.ui.geometry.Size(
                    (optimalOuterOffset - optimalInnerOffset),
                    h
                )
            )
            drawRect(
                color = Color(0xFF22C55E).copy(alpha = 0.18f),
                topLeft = Offset(midX + optimalInnerOffset, 0f),
                size = androidx.compose.ui.geometry.Size(
                    (optimalOuterOffset - optimalInnerOffset),
                    h
                )
            )

            val normalizedSlip = (metric.slipPercent / maxScalePct).coerceIn(-1f, 1f)
            val filledWidth = halfScale * normalizedSlip.absoluteValue
            // Fills of 1 px or less are skipped, so near-zero slip shows only the center line.
            if (filledWidth > 1f) {
                // Negative slip starts left of center and ends at midX; positive slip starts at
                // midX. The fill is inset 1 dp top and bottom but kept at least 2 px tall.
                val startX = if (normalizedSlip < 0f) midX - filledWidth else midX
                drawRoundRect(
                    color = activeColor,
                    topLeft = Offset(startX, 1.dp.toPx()),
                    size = androidx.compose.ui.geometry.Size(
                        filledWidth,
                        (h - 2.dp.toPx()).coerceAtLeast(2f)
                    ),
                    cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
                )
            }

            // The held lockup peak is drawn only at -4% or below; -12% with w = 200 px lands at
            // 100 + 100*(-0.3) = 70 px, and anything past -40% is pinned to the left edge.
            if (peakNeg <= -4f) {
                val peakNx = (peakNeg / maxScalePct).coerceIn(-1f, 0f)
                val negMarkerX = midX + (halfScale * peakNx)
                drawLine(
                    color = TireDanger.copy(alpha = 0.85f),
                    start = Offset(negMarkerX, 0f),
                    end = Offset(negMarkerX, h),
                    strokeWidth = 1.5.dp.toPx()
                )
            }

            // The held wheelspin peak is drawn only from +4% up and is pinned to the right edge
            // past +40%.
            if (peakPos >= 4f) {
                val peakNx = (peakPos / maxScalePct).coerceIn(0f, 1f)
                val posMarkerX = midX + (halfScale * peakNx)
                drawLine(
                    color = Color(0xFFA855F7).copy(alpha = 0.85f),
                    start = Offset(posMarkerX, 0f),
                    end = Offset(posMarkerX, h),
                    strokeWidth = 1.5.dp.toPx()
                )
            }

            // The center line is drawn last so it stays visible over the fill and the peak
            // markers.
            drawLine(
                color = Color(0xFFCBD5E1).copy(alpha = 0.7f),
                start = Offset(midX, 0f),
                end = Offset(midX, h),
                strokeWidth = 1.2.dp.toPx()
            )
        }

        // The footer row is dropped in compact mode to save height for the bar.
        if (!compact) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "${metric.wheelSpeedKmh.roundToInt()} km/h",
                    color = Color(0xFF64748B),
                    fontSize = 8.sp,
                    fontFamily = FontFamily.Monospace
                )
                // Zone word for the footer: BITE marks the grip window and ROLL marks neutral.
                Text(
                    text = when (metric.zone) {
                        WheelSlipZone.LOCKUP -> "LOCK"
                        WheelSlipZone.WHEELSPIN -> "SPIN"
                        WheelSlipZone.OPTIMAL_GRIP -> "BITE"
                        WheelSlipZone.NEUTRAL -> "ROLL"
                    },
                    color = activeColor.copy(alpha = 0.85f),
                    fontSize = 8.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}

/**
 * One colour per zone, shared by the headline pill, the tile's slip text, its highlighted border
 * and the bar fill; the wheelspin colour is the same literal used for the TCS badge and the held
 * spin marker.
 */
private fun zoneColor(zone: WheelSlipZone): Color {
    return when (zone) {
        WheelSlipZone.LOCKUP -> TireDanger
        WheelSlipZone.WHEELSPIN -> Color(0xFFA855F7)
        WheelSlipZone.OPTIMAL_GRIP -> Color(0xFF22C55E)
        WheelSlipZone.NEUTRAL -> Color(0xFF38BDF8)
    }
}
