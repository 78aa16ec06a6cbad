/*
 * Draws a track map whose line changes style with driving input. Each segment between two
 * positions is classified as accelerating, braking or coasting, based on the throttle and brake at
 * its end point, and is appended to one of three Paths. Those Paths are then stroked with their
 * own colors and styles. The three public drawing entry points differ only in their input:
 * pre-projected screen points, MapDataPoint scaled from x/z, or GTData sampled every `step` items
 * up to `maxIndex`. All three feed buildDrivingPathSegment and then renderDynamicTrackPaths, and
 * reset the three Paths first, so callers can hand in the same Path objects on every frame.
 * TrackMapLegend draws small samples of the three styles next to their labels.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.telemetry.protocol.GTData

import kotlin.math.sqrt

/**
 * Throttle threshold to consider a trace as "Acceleration"
 */
private const val THROTTLE_ACCEL_MIN = 5f

/**
 * Brake threshold to consider a trace as "Braking"
 */
private const val BRAKE_ACCEL_MIN = 5f

/**
 * Brake is checked before throttle, so a segment with both pedals above 5 counts as braking. Both
 * tests are strict, so exactly 5 does not count. For example, throttle 80 with brake 10 gives
 * BRAKING, and throttle 5 with brake 0 gives COASTING.
 */
fun getDrivingState(throttle: Float, brake: Float): DrivingState {
    return when {
        brake > BRAKE_ACCEL_MIN -> DrivingState.BRAKING
        throttle > THROTTLE_ACCEL_MIN -> DrivingState.ACCELERATING
        else -> DrivingState.COASTING
    }
}

/**
 * Draws a dynamic track line where the color changes based on driving state:
 * - Green (Accelerating)
 * - Red zigzag (Braking)
 * - Light gray dotted (Coasting)
 */
fun DrawScope.drawDynamicTrackLine(
    points: List<ProjectedTrackPoint>,
    baseStrokeWidth: Float = 1.25.dp.toPx(),
    accelColor: Color = Color.Green,
    brakeColor: Color = Color(0xFFEF4444),
    coastColor: Color = Color(0xFFE2E8F0),
    zoomLevel: Float = 1f,
    reusableAccelPath: Path? = null,
    reusableBrakePath: Path? = null,
    reusableCoastPath: Path? = null
) {
    // Fewer than two points form no segment, so nothing is drawn and any passed Paths are left as
    // they were, not reset.
    if (points.size < 2) return

    // A passed Path is reset so geometry from an earlier call is cleared; without one, a new Path
    // is created on every call.
    val accelPath = reusableAccelPath?.apply { reset() } ?: Path()
    val brakePath = reusableBrakePath?.apply { reset() } ?: Path()
    val coastPath = reusableCoastPath?.apply { reset() } ?: Path()

    // A null last state makes the next segment begin with moveTo instead of extending the previous
    // subpath.
    var lastState: DrivingState? = null

    for (i in 1 until points.size) {
        val pPrev = points[i - 1]
        val pCurr = points[i]

        // A segment is built only if neither end is flagged as a break, so no line is drawn across
        // a gap; the state comes from the segment's end point.
        if (!pPrev.isBreak && !pCurr.isBreak) {
            val state = pCurr.state
            buildDrivingPathSegment(
                prevX = pPrev.screenX,
                prevY = pPrev.screenY,
                currX = pCurr.screenX,
                currY = pCurr.screenY,
                state = state,
                lastState = lastState,
                accelPath = accelPath,
                brakePath = brakePath,
                coastPath = coastPath,
                zoomLevel = zoomLevel
            )
            // Remembering the state lets the next segment of the same state continue the subpath
            // with lineTo alone.
            lastState = state
        } else {
            // If there's a break in the track line, reset the tracking state
            lastState = null
        }
    }

    // Stroking happens once, after every segment has been appended to its Path.
    renderDynamicTrackPaths(
        accelPath = accelPath,
        brakePath = brakePath,
        coastPath = coastPath,
        baseStrokeWidth = baseStrokeWidth,
        accelColor = accelColor,
        brakeColor = brakeColor,
        coastColor = coastColor,
        zoomLevel = zoomLevel
    )
}

/**
 * Draws a dynamic track line directly from MapDataPoint coordinates
 */
fun DrawScope.drawDynamicTrackLineDirect(
    points: List<MapDataPoint>,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    accelPath: Path,
    brakePath: Path,
    coastPath: Path,
    baseStrokeWidth: Float = 1.25.dp.toPx(),
    accelColor: Color = Color.Green,
    brakeColor: Color = Color(0xFFEF4444),
    coastColor: Color = Color(0xFFE2E8F0),
    zoomLevel: Float = 1f
) {
    // This guard comes before the resets, so a list of zero or one point leaves the caller's Paths
    // holding their previous contents.
    if (points.size < 2) return

    accelPath.reset()
    brakePath.reset()
    coastPath.reset()

    var lastState: DrivingState? = null

    for (i in 1 until points.size) {
        val pPrev = points[i - 1]
        val pCurr = points[i]

        if (pPrev != null && pCurr != null) {
            // World x maps to screen horizontal and world z to screen vertical, as value * scale +
            // offset. For example, x = 10, scale = 2 and offsetX = 50 give a screen x of 70.
            val prevX = pPrev.x * scale + offsetX
            val prevY = pPrev.z * scale + offsetY
            val currX = pCurr.x * scale + offsetX
            val currY = pCurr.z * scale + offsetY
            // Like the projected variant, the segment's state comes from the pedal values at its
            // end point.
            val state = getDrivingState(pCurr.throttle, pCurr.brake)

            buildDrivingPathSegment(
                prevX = prevX,
                prevY = prevY,
                currX = currX,
                currY = currY,
                state = state,
                lastState = lastState,
                accelPath = accelPath,
                brakePath = brakePath,
                coastPath = coastPath,
                zoomLevel = zoomLevel
            )
            lastState = state
        } else {
            // Null point indicates a break in the track layout
            lastState = null
        }
    }

    renderDynamicTrackPaths(
        accelPath = accelPath,
        brakePath = brakePath,
        coastPath = coastPath,
        baseStrokeWidth = baseStrokeWidth,
        accelColor = accelColor,
        brakeColor = brakeColor,
        coastColor = coastColor,
        zoomLevel = zoomLevel
    )
}

/**
 * Draws a dynamic track line directly from a list of GTData items (lap coordinates)
 */
fun DrawScope.drawDynamicTrackLineFromTelemetry(
    points: List<GTData>,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    accelPath: Path,
    brakePath: Path,
    coastPath: Path,
    step: Int = 1,
    baseStrokeWidth: Float = 1.25.dp.toPx(),
    accelColor: Color = Color.Green,
    brakeColor: Color = Color(0xFFEF4444),
    coastColor: Color = Color(0xFFE2E8F0),
    zoomLevel: Float = 1f,
    maxIndex: Int = points.size - 1
) {
    if (points.isEmpty()) return
    // maxIndex is clamped into 0..size-1, and its default covers the whole list. With 100 points,
    // a maxIndex of 150 becomes 99 and a maxIndex of -3 becomes 0; 0 then returns below because no
    // segment exists.
    val effectiveMaxIndex = maxIndex.coerceIn(0, points.size - 1)
    if (effectiveMaxIndex < 1) return

    accelPath.reset()
    brakePath.reset()
    coastPath.reset()

    var lastState: DrivingState? = null
    // Walks index pairs (0, step), (step, 2*step) and so on, skipping the samples between them;
    // with step 1 every sample is used.
    var prevIndex = 0
    var currIndex = step

    // For example, with effectiveMaxIndex 9 and step 4, the loop builds pairs (0,4) and (4,8) and
    // then stops with prevIndex at 8.
    while (currIndex <= effectiveMaxIndex) {
        val pPrev = points[prevIndex]
        val pCurr = points[currIndex]

        val prevX = pPrev.positionX * scale + offsetX
        val prevY = pPrev.positionZ * scale + offsetY
        val currX = pCurr.positionX * scale + offsetX
        val currY = pCurr.positionZ * scale + offsetY
        val state = getDrivingState(pCurr.throttle, pCurr.brake)

        buildDrivingPathSegment(
            prevX = prevX,
            prevY = prevY,
            currX = currX,
            currY = currY,
            state = state,
            lastState = lastState,
            accelPath = accelPath,
            brakePath = brakePath,
            coastPath = coastPath,
            zoomLevel = zoomLevel
        )
        lastState = state
        prevIndex = currIndex
        currIndex += step
    }

    // Draw the final incomplete segment up to effectiveMaxIndex
    if (prevIndex < effectiveMaxIndex) {
        // In that example this adds the pair (8,9), so the drawn line ends exactly at
        // effectiveMaxIndex even when the step does not divide it.
        val pPrev = points[prevIndex]
        val pCurr = points[effectiveMaxIndex]

        val prevX = pPrev.positionX * scale + offsetX
        val prevY = pPrev.positionZ * scale + offsetY
        val currX = pCurr.positionX * scale + offsetX
        val currY = pCurr.positionZ * scale + offsetY
        // lastState is not updated after this segment because no further segment follows it.
        val state = getDrivingState(pCurr.throttle, pCurr.brake)

        buildDrivingPathSegment(
            prevX = prevX,
            prevY = prevY,
            currX = currX,
            currY = currY,
            state = state,
            lastState = lastState,
            accelPath = accelPath,
            brakePath = brakePath,
            coastPath = coastPath,
            zoomLevel = zoomLevel
        )
    }

    renderDynamicTrackPaths(
        accelPath = accelPath,
        brakePath = brakePath,
        coastPath = coastPath,
        baseStrokeWidth = baseStrokeWidth,
        accelColor = accelColor,
        brakeColor = brakeColor,
        coastColor = coastColor,
        zoomLevel = zoomLevel
    )
}

/**
 * Helper to append coordinate segments to the corresponding Path objects based on driving state.
 */
private fun buildDrivingPathSegment(
    prevX: Float,
    prevY: Float,
    currX: Float,
    currY: Float,
    state: DrivingState,
    lastState: DrivingState?,
    accelPath: Path,
    brakePath: Path,
    coastPath: Path,
    zoomLevel: Float
) {
    // Each state appends to its own Path. A segment in the same state as the previous one extends
    // the open subpath, and a change of state starts a new subpath at the segment's start point.
    when (state) {
        DrivingState.ACCELERATING -> {
            // Continuing with lineTo alone relies on the pen already sitting at prevX/prevY, which
            // holds because the previous same-state segment ended there.
            if (lastState == DrivingState.ACCELERATING) {
                accelPath.lineTo(currX, currY)
            } else {
                accelPath.moveTo(prevX, prevY)
                accelPath.lineTo(currX, currY)
            }
        }
        DrivingState.COASTING -> {
            if (lastState == DrivingState.COASTING) {
                coastPath.lineTo(currX, currY)
            } else {
                coastPath.moveTo(prevX, prevY)
                coastPath.lineTo(currX, currY)
            }
        }
        DrivingState.BRAKING -> {
            // The segment's direction and its length in pixels drive the zigzag subdivision below.
            val dx = currX - prevX
            val dy = currY - prevY
            val len = sqrt(dx * dx + dy * dy)

            // Ensure starting pen is set at point prevX, prevY if state just changed
            if (lastState != DrivingState.BRAKING) {
                // When braking continues from a braking segment, the brake path already ends at
                // prevX/prevY, because every braking branch finishes with lineTo to the current
                // point.
                brakePath.moveTo(prevX, prevY)
            }

            // A segment shorter than 2 px has no room for a zigzag and is drawn straight.
            if (len < 2f) {
                // Short edge, just draw a simple line segment
                brakePath.lineTo(currX, currY)
            } else {
                // Perpendicular unit vector
                val nx = -dy / len
                // (nx, ny) is the direction rotated by 90 degrees, so the zigzag swings sideways
                // across the line.
                val ny = dx / len
                // Longitudinal unit vector
                val tx = dx / len
                val ty = dy / len

                // Zigzag distance corresponds to ~3.5 unscaled pixels (super compact)
                val halfWave = (3.5f * zoomLevel).coerceIn(2.5f, 6f)
                // The segment is split into at least 2 equal steps of about one half-wave each.
                // For example, with len 20 and zoom 1, halfWave is 3.5, so steps is 5 and stepDist
                // is 4. At zoom 2, halfWave clamps from 7 to 6, so steps is 3.
                val steps = maxOf(2, (len / halfWave).toInt())
                val stepDist = len / steps

                // Amplitude of the zigzag perpendicular shift (super compact)
                val amp = (1.6f * zoomLevel).coerceIn(1.3f, 3.5f)

                // The interior points s = 1 until steps lie on the centerline at a fraction
                // s/steps of the segment and are pushed to alternating sides. With 5 steps and amp
                // 1.6 at zoom 1, that gives offsets of +1.6, -1.6, +1.6 and -1.6 before the final
                // lineTo returns to the endpoint.
                for (s in 1 until steps) {
                    // Odd steps push to the positive normal side and even steps to the negative
                    // side.
                    val sign = if (s % 2 == 1) 1f else -1f
                    val alongX = prevX + tx * (s * stepDist)
                    val alongY = prevY + ty * (s * stepDist)

                    val zx = alongX + nx * amp * sign
                    val zy = alongY + ny * amp * sign
                    brakePath.lineTo(zx, zy)
                }
                // Connect smoothly back to the target point
                brakePath.lineTo(currX, currY)
            }
        }
    }
}

/**
 * Strokes the acceleration, coasting and braking paths with their colors.
 */
private fun DrawScope.renderDynamicTrackPaths(
    accelPath: Path,
    brakePath: Path,
    coastPath: Path,
    baseStrokeWidth: Float,
    accelColor: Color,
    brakeColor: Color,
    coastColor: Color,
    zoomLevel: Float
) {
    // Draw acceleration path (Green)
    drawPath(
        path = accelPath,
        color = accelColor,
        style = Stroke(width = baseStrokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )

    // Draw coasting path (dotted) - (Drawn BEFORE braking so the braking zigzag line is drawn on top)
    // Compact, unscaled dots
    val dotLength = (2.0f * zoomLevel).coerceIn(1.5f, 3.5f)
    // Dot and gap lengths scale with zoom within fixed pixel bounds, unlike baseStrokeWidth, which
    // is in dp. At zoom 1 they are 2 and 4.5; at zoom 0.5 they clamp up to 1.5 and 3.5; at zoom 3
    // they clamp down to 3.5 and 8.
    val spaceLength = (4.5f * zoomLevel).coerceIn(3.5f, 8.0f)
    // A phase of 0 makes each coasting subpath start with a dot.
    val pathEffect = PathEffect.dashPathEffect(
        floatArrayOf(dotLength, spaceLength),
        0f
    )
    // Coasting is stroked before braking, so the braking zigzag, stroked 15% wider, lands on top
    // of any overlap.
    drawPath(
        path = coastPath,
        color = coastColor,
        style = Stroke(width = baseStrokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round, pathEffect = pathEffect)
    )

    // Draw braking path (Zigzag Red) - Drawn LAST so it appears on top of other elements
    drawPath(
        path = brakePath,
        color = brakeColor,
        style = Stroke(
            width = (baseStrokeWidth * 1.15f).coerceAtLeast(baseStrokeWidth),
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    )
}

/**
 * Composable for driving color legend
 */
@Composable
fun TrackMapLegend(
    modifier: Modifier = Modifier,
    accelColor: Color = Color.Green,
    brakeColor: Color = Color(0xFFEF4444),
    coastColor: Color = Color(0xFFE2E8F0)
) {
    // A translucent dark rounded card holds one sample and label per state, in the same order as
    // the map's styles.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = Color(0xCC0F172A),
        border = BorderStroke(1.dp, Color(0x33FFFFFF))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Acceleration legend
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The acceleration sample is a 1.25 dp straight line, matching the default
                // baseStrokeWidth of the map.
                Canvas(modifier = Modifier.size(14.dp, 8.dp)) {
                    drawLine(
                        color = accelColor,
                        start = Offset(0f, size.height / 2),
                        end = Offset(size.width, size.height / 2),
                        strokeWidth = 1.25.dp.toPx()
                    )
                }
                // All three labels share this muted color and 10 sp size, so only the samples
                // carry the state colors.
                Text(
                    text = "Accel",
                    color = Color(0xFF94A3B8),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // Braking legend
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Canvas(modifier = Modifier.size(16.dp, 8.dp)) {
                    // The zigzag has fixed vertices at 4, 8 and 12 dp, alternating 2 dp from the
                    // top and bottom of the 8 dp canvas. It does not use the halfWave and
                    // amplitude logic of the map.
                    val zigzag = Path().apply {
                        moveTo(0f, size.height / 2)
                        lineTo(4.dp.toPx(), 2.dp.toPx())
                        lineTo(8.dp.toPx(), size.height - 2.dp.toPx())
                        lineTo(12.dp.toPx(), 2.dp.toPx())
                        lineTo(size.width, size.height / 2)
                    }
                    // It is stroked 1 dp wide without a round cap, so it is thinner than the map's
                    // braking stroke at the default width.
                    drawPath(zigzag, color = brakeColor, style = Stroke(width = 1.dp.toPx(), join = StrokeJoin.Round))
                }
                Text(
                    text = "Brake",
                    color = Color(0xFF94A3B8),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // Coasting legend
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Canvas(modifier = Modifier.size(14.dp, 8.dp)) {
                    // The coasting sample is a single horizontal line at mid-height, and the dash
                    // effect below turns it into dots.
                    val dotted = Path().apply {
                        moveTo(0f, size.height / 2)
                        lineTo(size.width, size.height / 2)
                    }
                    // The dash and gap here are 2 dp and 3 dp, converted by screen density,
                    // whereas the map's coasting dashes are raw pixels scaled by zoom.
                    drawPath(
                        dotted,
                        color = coastColor,
                        style = Stroke(
                            width = 1.25.dp.toPx(),
                            cap = StrokeCap.Round,
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(2.dp.toPx(), 3.dp.toPx()),
                                0f
                            )
                        )
                    )
                }
                // The label closes the last of the three sample rows.
                Text(
                    text = "Coast",
                    color = Color(0xFF94A3B8),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
