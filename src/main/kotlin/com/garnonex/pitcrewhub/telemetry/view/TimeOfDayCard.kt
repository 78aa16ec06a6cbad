/*
 * Shows the in-game time of day as a card with a painted sky, a sun or moon on an arc, a pill
 * naming the current time slot and a large clock readout. TimeOfDayCard throttles the incoming
 * timeOnTrack to one change per second. It then maps that value through GT7TimeOfDay to a slot, a
 * day progress value and a formatted string, and passes the slot and progress to
 * CelestialSkyCanvas. The canvas picks a gradient for the slot and turns progress into a position
 * on an elliptical path, drawing the sun between progress 0.22 and 0.78 and the moon otherwise.
 * With null data the card shows a midday sky with a sun and a dashed clock.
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.model.GT7TimeOfDay
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * The per-second throttle below only runs when this function recomposes, because nothing here
 * schedules a refresh of its own.
 */
@Composable
fun TimeOfDayCard(
    modifier: Modifier = Modifier,
    data: GTData?
) {
    // Keep track of the last update time to throttle displayed time updates to 1Hz (1000ms)
    var displayedTimeMs by remember { mutableStateOf(data?.timeOnTrack ?: 0) }
    // Starts at 0, so the first composition that has data always passes the 1000 ms check and
    // copies the real time in.
    var lastUpdateMs by remember { mutableStateOf(0L) }

    val now = getCurrentTimeMillis()
    // The display refreshes once at least one second has passed since the last copy: with the last
    // copy at 5000, now = 5999 keeps the old value and now = 6000 takes the new one. Null data
    // skips the throttle so the display clears at once.
    if (now - lastUpdateMs >= 1000 || data == null) {
        displayedTimeMs = data?.timeOnTrack ?: 0
        // Resetting to 0 on null means the first packet after a gap shows immediately instead of
        // waiting out the previous one-second window.
        lastUpdateMs = if (data == null) 0L else now
    }

    // Use throttled displayedTimeMs for visualization parameters
    val hasData = data != null && displayedTimeMs >= 0
    
    // A negative displayed time counts as no data, so both null data and negative values fall back
    // to the MIDDAY slot.
    val timeSlot = if (hasData) {
        GT7TimeOfDay.fromTimeOnTrackMs(displayedTimeMs)
    } else {
        GT7TimeOfDay.MIDDAY
    }

    // Progress and the formatted string are computed even without data. The canvas still uses
    // progress, while the clock text is replaced by dashes further down.
    val dayProgress = GT7TimeOfDay.getDayProgress(displayedTimeMs)
    val timeFormatted = GT7TimeOfDay.formatTrackTime(displayedTimeMs, true)
    val accentColor = Color(timeSlot.accentColorHex)

    DashboardCard(
        modifier = modifier,
        title = "Track Time",
        label = "[24H]"
    ) {
        // Sizes inside scale with the available height against a 180 dp baseline, clamped to
        // 0.45..4.0. For example, 90 dp gives 0.5, 60 dp would give 0.33 and is raised to 0.45,
        // and 900 dp would give 5 and is capped at 4.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            // Calculate dynamic scale based on allocated height (180dp is the baseline size)
            val scale = (maxHeight.value / 180f).coerceIn(0.45f, 4.0f)
            // One small dimension is enough to select the compact sizes: a height under 130 dp or
            // a width under 200 dp.
            val isCompact = maxHeight < 130.dp || maxWidth < 200.dp
            val isUncMode = LocalUncMode.current

            // The sky box claims all remaining height through weight(1f), and the clock row keeps
            // its measured height.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The Celestial Arc Canvas View (takes up the upper space)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, Color(0x1AFFFFFF), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // It is drawn first inside the Box so that the status pill after it sits on
                    // top of the painted sky.
                    CelestialSkyCanvas(
                        modifier = Modifier.fillMaxSize(),
                        slot = timeSlot,
                        progress = dayProgress,
                        hasData = hasData
                    )

                    // Internal Overlay status pill directly on canvas at top
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = (4 * scale).dp)
                            .background(LocalDashboardColors.current.innerSurface, RoundedCornerShape(12.dp))
                            .border(1.dp, accentColor.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                            .padding(horizontal = (8 * scale).dp, vertical = (2 * scale).dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon and name come from the slot, so without data they show the
                        // MIDDAY entry.
                        Text(
                            text = timeSlot.icon,
                            fontSize = (11 * scale).sp
                        )
                        Spacer(modifier = Modifier.width((4 * scale).dp))
                        Text(
                            text = timeSlot.displayName.uppercase(),
                            color = accentColor,
                            fontSize = (9 * scale).sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height((4 * scale).dp))

                // Formatted Track Clock Display
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0x33000000), RoundedCornerShape(6.dp))
                        .padding(horizontal = 0.dp, vertical = if (isUncMode) (3 * scale).dp else if (isCompact) (2 * scale).dp else (4 * scale).dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The font size checks UNC mode first, then compact, then normal, so at scale
                    // 0.5 it is 22 sp, 10 sp or 13 sp. The monospace family gives every digit the
                    // same width, so the text does not shift sideways as the seconds change.
                    Text(
                        text = if (hasData) timeFormatted else "--:--:--",
                        color = if (hasData) Color.White else Color.Gray,
                        fontSize = if (isUncMode) (44 * scale).sp else if (isCompact) (20 * scale).sp else (26 * scale).sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = if (isUncMode) (2.0 * scale).sp else (1.5 * scale).sp
                    )
                }
            }
        }
    }
}

/**
 * Canvas renderer for the celestial orbit and cosmic background gradients.
 */
@Composable
private fun CelestialSkyCanvas(
    modifier: Modifier = Modifier,
    slot: GT7TimeOfDay,
    progress: Float,
    hasData: Boolean
) {
    // This when has no else branch, so it must list every GT7TimeOfDay value, and a new value will
    // not compile until it gets a gradient here. Each list runs from top to bottom, and its first
    // color is also reused as the moon's shadow.
    val skyColors = when (slot) {
        GT7TimeOfDay.DAWN -> listOf(Color(0xFF0F172A), Color(0xFF31103F), Color(0xFF831843), Color(0xFFEA580C))
        GT7TimeOfDay.SUNRISE -> listOf(Color(0xFF1E1B4B), Color(0xFF7C2D12), Color(0xFFD97706), Color(0xFFFDE047))
        GT7TimeOfDay.EARLY_MORNING -> listOf(Color(0xFF0284C7), Color(0xFF38BDF8), Color(0xFFBAE6FD))
        GT7TimeOfDay.MORNING -> listOf(Color(0xFF0369A1), Color(0xFF0EA5E9), Color(0xFF7DD3FC))
        GT7TimeOfDay.MIDDAY -> listOf(Color(0xFF0284C7), Color(0xFF38BDF8), Color(0xFFE0F2FE))
        GT7TimeOfDay.EARLY_AFTERNOON -> listOf(Color(0xFF0369A1), Color(0xFF38BDF8), Color(0xFFBAE6FD))
        GT7TimeOfDay.LATE_AFTERNOON -> listOf(Color(0xFF1E3A8A), Color(0xFF0284C7), Color(0xFFF59E0B))
        GT7TimeOfDay.SUNSET -> listOf(Color(0xFF31103F), Color(0xFF991B1B), Color(0xFFEA580C), Color(0xFFFACC15))
        GT7TimeOfDay.TWILIGHT -> listOf(Color(0xFF090D16), Color(0xFF1E1B4B), Color(0xFF4338CA), Color(0xFF818CF8))
        GT7TimeOfDay.NIGHT -> listOf(Color(0xFF030712), Color(0xFF0F172A), Color(0xFF1E1B4B))
        GT7TimeOfDay.MIDNIGHT -> listOf(Color(0xFF020617), Color(0xFF0B0F19), Color(0xFF111827))
    }

    // All sizes in this block are raw pixels. The fixed radii of the sun, moon and stars do not
    // follow the card's scale factor, while the positions stretch with the canvas size.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height

        // 1. Draw background cosmic gradient
        drawRect(
            brush = Brush.verticalGradient(
                colors = skyColors,
                startY = 0f,
                endY = h
            )
        )

        // 2. Stars (only at night)
        if (slot.isNight) {
            // A fixed seed makes every frame draw the same 24 stars at the same relative spots, so
            // they do not jump around on recomposition.
            val random = Random(42) // Seeded for stable stars
            repeat(24) {
                val sx = random.nextFloat() * w
                // Stars stay in the top 70% of the height, above the horizon at 82%. Their alpha
                // spans 0.3..1.0 and their radius 0.8..2.3 px.
                val sy = random.nextFloat() * (h * 0.7f)
                val alpha = 0.3f + random.nextFloat() * 0.7f
                val radius = 0.8f + random.nextFloat() * 1.5f
                drawCircle(
                    color = Color.White.copy(alpha = alpha),
                    radius = radius,
                    center = Offset(sx, sy)
                )
            }
        }

        // 3. Celestial sun path arcs (curved semi-circle trajectory)
        val arcRadiusX = w * 0.44f
        // The body follows an ellipse centred on the horizon line: 44% of the width to each side
        // and 52% of the height upward.
        val arcRadiusY = h * 0.52f
        val centerX = w / 2f
        val centerY = h * 0.82f

        // Draw dashed celestial arch track line
        val arcPath = Path().apply {
            // The dashed guide is a cubic Bezier curve between the two horizon endpoints. Both
            // control points are raised by 1.35 × arcRadiusY, which puts the curve's peak at t =
            // 0.5 at 0.75 × 1.35 = 1.0125 × arcRadiusY above the horizon. That nearly matches the
            // top of the ellipse, so the body stays close to the drawn track.
            moveTo(centerX - arcRadiusX, centerY)
            cubicTo(
                centerX - arcRadiusX, centerY - (arcRadiusY * 1.35f),
                centerX + arcRadiusX, centerY - (arcRadiusY * 1.35f),
                centerX + arcRadiusX, centerY
            )
        }
        // The track is drawn before the sun or moon so that the body covers the dashes it sits on.
        drawPath(
            path = arcPath,
            color = Color.White.copy(alpha = 0.15f),
            style = Stroke(
                width = 1.5f,
                pathEffect = PathEffect.dashPathEffect(
                    intervals = floatArrayOf(6f, 6f),
                    phase = 0f
                )
            )
        )

        // 4. Calculate celestial position along arc
        val isSunActive = progress in 0.22f..0.78f
        // Maps progress to 0..1 along the arc for whichever body is up. For the sun, 0.22 → 0
        // (left), 0.5 → 0.5 (top) and 0.78 → 1 (right). The moon spans the 0.44 of progress that
        // wraps through midnight: 0.78 → 0, 1.0 → 0.5, 0.0 → (0 + 0.22) / 0.44 = 0.5 and 0.22 → 1.
        // So the moon is at the top at midnight and moves without a jump from 1.0 to 0.0.
        val normalizedSunProgress = if (isSunActive) {
            // Sun arc is from 0.22 to 0.78
            (progress - 0.22f) / (0.78f - 0.22f)
        } else {
            // Moon arc goes from 0.78 to 1.0 (Midnight) and on up to 0.22
            if (progress >= 0.78f) {
                (progress - 0.78f) / 0.44f
            } else {
                // Between Midnight and Dawn [0.22]
                val midPhase = (progress + 0.22f) / 0.44f
                midPhase
            }
        }

        // Compute standard semi-circle trajectory mapping:
        val sunAngleRad = (Math.PI * (1.0f - normalizedSunProgress)).toFloat() // Starts at PI (left) and rolls down to 0 (right)
        val planetX = centerX + (arcRadiusX * cos(sunAngleRad))
        // Subtracting the sine moves the body up the screen, so for angles in 0..π it never goes
        // below the horizon line.
        val planetY = centerY - (arcRadiusY * sin(sunAngleRad))

        // Without data the sun is drawn whatever the progress, which matches the MIDDAY slot
        // chosen by the caller.
        if (isSunActive || !hasData) {
            // Draw Sun
            val sunGlow = Brush.radialGradient(
                colors = listOf(
                    Color(0x99FDE047),
                    Color(0x33F59E0B),
                    Color.Transparent
                ),
                center = Offset(planetX, planetY),
                radius = 28f
            )
            // The 28 px glow is drawn before the 7 px core so that the solid disc sits on top of
            // its halo.
            drawCircle(
                brush = sunGlow,
                radius = 28f,
                center = Offset(planetX, planetY)
            )
            drawCircle(
                color = Color(0xFFFFFBEB),
                radius = 7f,
                center = Offset(planetX, planetY)
            )
        } else {
            // Draw Crescent Moon
            val moonGlow = Brush.radialGradient(
                colors = listOf(
                    Color(0x88E0E7FF),
                    Color(0x22818CF8),
                    Color.Transparent
                ),
                center = Offset(planetX, planetY),
                radius = 22f
            )
            // The moon is built in three layers: a 22 px halo, a 6 px disc, and a 5.2 px mask
            // shifted 2.5 px right and 1.5 px up in the top sky color. The mask leaves a crescent
            // along the lower-left edge of the disc.
            drawCircle(
                brush = moonGlow,
                radius = 22f,
                center = Offset(planetX, planetY)
            )
            // Main white moon surface
            drawCircle(
                color = Color(0xFFF1F5F9),
                radius = 6f,
                center = Offset(planetX, planetY)
            )
            // Shadow crater/mask to simulate a crescent
            drawCircle(
                color = skyColors[0], // Sky background color
                radius = 5.2f,
                center = Offset(planetX + 2.5f, planetY - 1.5f) // Shifting mask to leave a crescent shape
            )
        }

        // 5. Horizon / Landscape silhouette
        val skylinePath = Path().apply {
            // The landscape is a closed shape that runs from the bottom-left corner up to the
            // horizon, over the hills to the right edge, and back down. It is drawn after the sun
            // or moon, so a body at either end of the arc is partly hidden behind it.
            moveTo(0f, h)
            lineTo(0f, centerY + 2f)
            // Draw slightly uneven rolling skyline hills
            cubicTo(
                w * 0.25f, centerY - 3f,
                w * 0.45f, centerY + 3f,
                w * 0.7f, centerY - 2f
            )
            lineTo(w, centerY + 1f)
            lineTo(w, h)
            close()
        }
        // The hill curve stays within 3 px of the horizon, so starting the fill gradient 5 px
        // above the horizon shades even the highest hill top. The horizon line that follows is
        // drawn last, on top of the hills.
        drawPath(
            path = skylinePath,
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xDD0B0F17),
                    Color(0xFF05070B)
                ),
                startY = centerY - 5f,
                endY = h
            )
        )

        // Draw clean horizon line separation
        drawLine(
            color = Color.White.copy(alpha = 0.18f),
            start = Offset(0f, centerY),
            end = Offset(w, centerY),
            strokeWidth = 1.0f
        )
    }
}
