/*
 * Renders a compact telemetry readout with a fixed colour palette from a GT7TelemetryService. It
 * collects three streams as Compose state: the latest packet, the connection status and the
 * measurement system. From these it derives display values, with fallbacks for when no packet has
 * arrived yet. Inside BoxWithConstraints it lays out a top status row, a middle gear/speed/pedal
 * row and a bottom RPM bar, and every size and font is multiplied by one factor taken from the
 * available height. Each emission from any of the three streams recomposes the overlay with the
 * newest values.
 */
package com.garnonex.pitcrewhub.telemetry.view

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus
import kotlin.math.roundToInt

/**
 * Extremely compact telemetry overlay rendered inside the system Picture-in-Picture window.
 *
 * Theme-stable — uses fixed colors so the PiP never silently changes look when the user flips
 * light/dark mode mid-session. Adaptive sizing based on the PiP window's actual height so
 * the same content reads cleanly at different window sizes.
 *
 * Display elements:
 *  - Speed (huge, monospace)
 *  - Gear (huge, monospace)
 *  - RPM bar with rev-warning color
 *  - Throttle/brake vertical bars (so you can see when braking starts at a glance)
 *  - Connection status dot
 *  - Lap number
 */
@Composable
fun PipTelemetryOverlay(
    telemetryService: GT7TelemetryService,
    modifier: Modifier = Modifier
) {
    // The initial value is null, so every value derived below has to cope with a missing packet,
    // and the overlay shows fallback numbers until the first packet is emitted.
    val data by telemetryService.telemetryFlow.collectAsState(initial = null)
    // collectAsState() with no initial value only exists for StateFlow, so status always has a
    // current value and needs no fallback.
    val status by telemetryService.status.collectAsState()
    // Speed is shown in metric units until the settings flow emits its first value.
    val measurementSystem by SettingsManager.getMeasurementSystemFlow()
        .collectAsState(initial = MeasurementSystem.METRIC)

    // Computed values from the latest packet — defaults when nothing's flowing yet so the
    // overlay still renders.
    val rawSpeedKph = (data?.carSpeed ?: 0f) * 3.6f
    // Multiplying carSpeed by 3.6 converts metres per second to km/h. For example, 50 gives 180
    // km/h, and in imperial mode 180 × 0.621371 = 111.85, which roundToInt shows as 112.
    val speedValue = if (measurementSystem == MeasurementSystem.IMPERIAL) {
        (rawSpeedKph * 0.621371F).roundToInt()
    } else {
        rawSpeedKph.roundToInt()
    }
    // The unit label uses the same imperial check as the number, so the two always agree.
    val speedUnit = if (measurementSystem == MeasurementSystem.IMPERIAL) "MPH" else "KM/H"

    // A null packet falls back to 0, which the mapping below shows as "R".
    val gearNumber = data?.currentGear?.toInt() ?: 0
    // Gear 0 is shown as "R", 15 as "N", and any other value as its digits, for example 3 as "3".
    val gearText = when (gearNumber) {
        0 -> "R"
        15 -> "N"
        else -> gearNumber.toString()
    }

    // Suggested gear from the packet (15 when absent) — shown only for gears 1..8 that
    // differ from the current gear.
    val suggestedGear = data?.suggestedGear?.toInt() ?: 15
    // The hint appears only for a gear from 1 to 8 that differs from the current gear. With
    // suggested 4 and current 3, "SUGG 4" is shown. If suggested equals current, or is the
    // fallback 15, nothing is shown.
    val hasSuggestedGear = suggestedGear in 1..8 && suggestedGear != gearNumber

    // Raw pedal values are divided by 255 and clamped to 0..1 because fillMaxHeight expects a
    // fraction. For example, 128 becomes about 0.50, a half-full bar.
    val throttlePct = ((data?.throttle ?: 0f) / 255f).coerceIn(0f, 1f)
    val brakePct = ((data?.brake ?: 0f) / 255f).coerceIn(0f, 1f)
    val rpm = data?.rpm ?: 0f
    // The limiter is floored at 1000 so the ratio below never divides by zero or by a tiny value.
    // It falls back to 8000 when there is no packet.
    val rpmRevLimiter = (data?.rpmRevLimiter?.toFloat() ?: 8000f).coerceAtLeast(1000f)
    val rpmRevWarning = data?.rpmRevWarning?.toFloat() ?: 7000f
    // With rpm 6000 and a limiter of 8000, the bar fills 0.75 of the width. Values above the
    // limiter are clamped to a full bar.
    val rpmRatio = (rpm / rpmRevLimiter).coerceIn(0f, 1f)
    // Requiring a positive threshold stops a zero warning value from turning the display red at
    // idle. Without a packet, rpm is 0, so the 7000 fallback never triggers.
    val isRevWarning = rpm >= rpmRevWarning && rpmRevWarning > 0f

    // This `when` is an expression with no else branch, so it must cover every TelemetryStatus.
    // Adding a new status will not compile until it gets a colour here.
    val statusColor = when (status) {
        TelemetryStatus.Connected -> Color(0xFF10B981)
        TelemetryStatus.Connecting -> Color(0xFF3B82F6)
        TelemetryStatus.Disconnected -> Color(0xFFEF4444)
        TelemetryStatus.NoSignal -> Color(0xFFF59E0B)
    }

    // The padding sits inside the constrained box, so maxHeight is the window height minus 12dp of
    // padding.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF090D16))  // Fixed dark — readable in any system theme.
            .padding(6.dp)
    ) {
        // Adaptive sizing — anchored to PiP window height (160dp baseline), clamped
        // to 0.5x..2.5x.
        val scale = (maxHeight.value / 160f).coerceIn(0.5f, 2.5f)

        // SpaceBetween pins the status row to the top edge and the RPM bar to the bottom edge, and
        // the middle row's weight(1f) takes the height between them. For example, at 240dp of
        // content height the scale is 1.5, which makes the speed 54sp and the gear 48sp.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // ── Top: status dot + lap info ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dot and the label are grouped in their own Row so they stay together on the
                // left while the lap label is pushed to the right.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dot is 7dp at scale 1, and its colour comes from the status mapping
                    // above.
                    Box(
                        modifier = Modifier
                            .size((7 * scale).dp)
                            .clip(CircleShape)
                            .background(statusColor)
                    )
                    // "LIVE" appears only while connected. Every other state shows "GT7" beside
                    // the coloured dot.
                    Text(
                        text = if (status == TelemetryStatus.Connected) "LIVE" else "GT7",
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = (9 * scale).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The lap label is left out entirely when the lap is 0 or there is no packet, and
                // the row's SpaceBetween keeps the status group on the left.
                val currentLap = data?.currentLap?.toInt() ?: 0
                if (currentLap > 0) {
                    Text(
                        text = "LAP $currentLap",
                        color = Color(0xFF38BDF8),
                        fontSize = (9 * scale).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // ── Middle: gear + speed + throttle/brake bars ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(vertical = (2 * scale).dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Gear (left)
                Box(
                    modifier = Modifier
                        .weight(0.8f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape((6 * scale).dp))
                        .background(Color(0xFF131B2E))
                        .border(
                            width = 1.dp,
                            color = if (isRevWarning) Color(0xFFEF4444) else Color(0xFF1E293B),
                            shape = RoundedCornerShape((6 * scale).dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The suggestion text is stacked under the gear, so the gear glyph moves up
                    // slightly whenever a hint is shown.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Reverse (gear 0) is drawn in amber, the same colour as the suggestion
                        // text. Every other gear, including "N", is drawn in white.
                        Text(
                            text = gearText,
                            color = if (gearNumber == 0) Color(0xFFF59E0B) else Color.White,
                            fontSize = (32 * scale).sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.Center
                        )
                        // Uses hasSuggestedGear, so the hint disappears as soon as the driver
                        // selects the suggested gear.
                        if (hasSuggestedGear) {
                            Text(
                                text = "SUGG $suggestedGear",
                                color = Color(0xFFF59E0B),
                                fontSize = (7 * scale).sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // The spacers are fixed widths that scale with the window. The remaining width is
                // split by the weights 0.8, 1.4 and 0.9 across the gear, speed and pedal panels.
                Spacer(modifier = Modifier.width((6 * scale).dp))

                // Speed (center, dominant)
                Column(
                    modifier = Modifier
                        .weight(1.4f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // maxLines = 1 keeps a three-digit speed on a single line in a narrow window
                    // rather than letting it wrap under the unit label.
                    Text(
                        text = "$speedValue",
                        color = Color.White,
                        fontSize = (36 * scale).sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                    // The unit label is small and muted so the number stays the dominant element.
                    Text(
                        text = speedUnit,
                        color = Color(0xFF94A3B8),
                        fontSize = (9 * scale).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(modifier = Modifier.width((6 * scale).dp))

                // Throttle + Brake vertical bars (right)
                Row(
                    modifier = Modifier
                        .weight(0.9f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape((6 * scale).dp))
                        .background(Color(0xFF131B2E))
                        .padding((4 * scale).dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Bottom
                ) {
                    // Brake bar (left inner — red)
                    Column(
                        modifier = Modifier.fillMaxHeight(),
                        verticalArrangement = Arrangement.Bottom,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The track takes weight(1f) of its column, so the letter label below
                        // keeps its natural height and the track takes the rest. BottomCenter
                        // alignment makes the coloured fill grow upward from the base.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .width((10 * scale).dp)
                                .clip(RoundedCornerShape((2 * scale).dp))
                                .background(Color(0xFF1E293B)),
                            contentAlignment = Alignment.BottomCenter
                        ) {
                            // brakePct is the fraction of the track's height to fill. At 0 the
                            // fill has zero height and only the dark track shows.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .fillMaxHeight(brakePct)
                                    .background(Color(0xFFEF4444))
                            )
                        }
                        // The red "B" under the bar matches the fill colour so the two bars can be
                        // told apart at a glance.
                        Text(
                            text = "B",
                            color = Color(0xFFEF4444),
                            fontSize = (8 * scale).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Throttle bar (right inner — green)
                    Column(
                        modifier = Modifier.fillMaxHeight(),
                        verticalArrangement = Arrangement.Bottom,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The throttle track has the same structure as the brake track, so any
                        // change to one usually needs the same change to the other.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .width((10 * scale).dp)
                                .clip(RoundedCornerShape((2 * scale).dp))
                                .background(Color(0xFF1E293B)),
                            contentAlignment = Alignment.BottomCenter
                        ) {
                            // throttlePct fills upward from the bottom in green.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .fillMaxHeight(throttlePct)
                                    .background(Color(0xFF10B981))
                            )
                        }
                        // The "T" label reuses the throttle green, which is also the Connected
                        // status colour.
                        Text(
                            text = "T",
                            color = Color(0xFF10B981),
                            fontSize = (8 * scale).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // ── Bottom: RPM horizontal bar ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height((4 * scale).dp)
                    .clip(RoundedCornerShape((2 * scale).dp))
                    .background(Color(0xFF1E293B)),
                contentAlignment = Alignment.CenterStart
            ) {
                // rpmRatio sets the fill width, starting from the left edge because the parent
                // uses CenterStart alignment.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(rpmRatio)
                        .background(
                            when {
                                // The rev warning is checked first, so red takes priority over
                                // amber. For example, with a limiter of 8000 and a warning of
                                // 7000, 6800 rpm gives a ratio of 0.85 and an amber bar, while
                                // 7200 rpm gives a red bar.
                                isRevWarning -> Color(0xFFEF4444)
                                // Between a ratio of 0.8 and the warning threshold the bar is
                                // amber, and below 0.8 it stays light blue.
                                rpmRatio > 0.8f -> Color(0xFFF59E0B)
                                else -> Color(0xFF38BDF8)
                            }
                        )
                )
            }
        }
    }
}
