/*
 * Draws a telemetry lap onto a map canvas. Samples are projected into screen space with a shared
 * scale and offset, classified by throttle and brake into three driving states, and appended to
 * three separate paths. Those paths are stroked in one pass per state, each with its own style.
 * The start/finish position is resolved from the packet stream: first a lap-number increase, then
 * a closed-loop check, then the last packet; the result is drawn as a bar across the forward
 * direction. The car marker takes its heading from the rotation quaternion, then velocity, then a
 * position delta, and is drawn as a dart into an optionally reused path.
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
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Determines the current driving state based on throttle and brake percentages.
 */
internal fun getDrivingState(throttle: Float, brake: Float): DrivingState {
    // Brake is tested first, so a sample with both inputs above 5 (e.g. throttle 80, brake 20)
    // counts as BRAKING. Both thresholds are strict, so exactly 5 is coasting.
    return when {
        brake > 5f -> DrivingState.BRAKING
        throttle > 5f -> DrivingState.ACCELERATING
        else -> DrivingState.COASTING
    }
}

/**
 * Draws a single dynamic track line where the style and color changes based on driving input:
 * - Accelerating (Throttle > 5%): Green Solid line
 * - Coasting (Throttle <= 5% AND Brake <= 5%): Gray dashed line
 * - Braking (Brake > 5%): Red zigzag (Saw-tooth) line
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
    // With fewer than two points there is no segment, so nothing is drawn, not even empty paths.
    if (points.size < 2) return

    // Caller-supplied paths are cleared and reused so a frame does not allocate new paths. Without
    // reset, the previous frame's segments would be drawn again. A null argument falls back to a
    // fresh Path.
    val accelPath = reusableAccelPath?.apply { reset() } ?: Path()
    val brakePath = reusableBrakePath?.apply { reset() } ?: Path()
    val coastPath = reusableCoastPath?.apply { reset() } ?: Path()
    // Holds the previous segment's state so buildDrivingPathSegment can extend a run with lineTo.
    // Null forces it to start a new subpath with moveTo.
    var lastState: DrivingState? = null

    // Each iteration adds the segment from point i-1 to point i, styled by the state of the later
    // point.
    for (i in 1 until points.size) {
        val pPrev = points[i - 1]
        val pCurr = points[i]

        // If either point is a break, break the path
        if (pPrev.isBreak || pCurr.isBreak) {
            // Clearing the state makes the next drawn segment begin with moveTo, leaving a gap
            // instead of a line bridging the break.
            lastState = null
            continue
        }

        val x1 = pPrev.screenX
        val y1 = pPrev.screenY
        val x2 = pCurr.screenX
        val y2 = pCurr.screenY

        // Here the state comes precomputed on the projected point, not from throttle and brake.
        val state = pCurr.state
        buildDrivingPathSegment(x1, y1, x2, y2, state, lastState, accelPath, brakePath, coastPath, zoomLevel)
        lastState = state
    }

    // Stroking happens only after every segment is collected, so each style is a single drawPath
    // call.
    renderDynamicTrackPaths(
        accelPath, brakePath, coastPath,
        baseStrokeWidth, accelColor, brakeColor, coastColor, zoomLevel
    )
}

/**
 * Draws a single dynamic track line using pre-calculated map data points directly.
 */
fun DrawScope.drawDynamicTrackLineDirect(
    points: List<MapDataPoint?>,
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
    if (points.size < 2) return

    // The three paths are required and always reset here; the caller owns them and can keep them
    // across frames.
    accelPath.reset()
    brakePath.reset()
    coastPath.reset()
    var lastState: DrivingState? = null

    for (i in 1 until points.size) {
        val pPrev = points[i - 1]
        val pCurr = points[i]

        // A null entry acts as a gap: both segments touching it are skipped, and the next segment
        // starts a fresh subpath.
        if (pPrev == null || pCurr == null) {
            lastState = null
            continue
        }

        // Projection is world * scale + offset; e.g. x 100 with scale 0.5 and offsetX 20 lands at
        // screen x 70.
        val x1 = (pPrev.x * scale) + offsetX
        val y1 = (pPrev.z * scale) + offsetY // Maps world Z corresponding to 2D Y
        val x2 = (pCurr.x * scale) + offsetX
        val y2 = (pCurr.z * scale) + offsetY

        // Unlike the projected variant, state is derived here from the current sample's throttle
        // and brake.
        val state = getDrivingState(pCurr.throttle, pCurr.brake)
        buildDrivingPathSegment(x1, y1, x2, y2, state, lastState, accelPath, brakePath, coastPath, zoomLevel)
        lastState = state
    }

    renderDynamicTrackPaths(
        accelPath, brakePath, coastPath,
        baseStrokeWidth, accelColor, brakeColor, coastColor, zoomLevel
    )
}

/**
 * Computes a normalized perpendicular direction (in screen XY space) for the outer lane.
 *
 * The local track direction is taken from the chord between the samples ±[chordHalfWindow]
 * around [index]; when that window collapses to a single sample, the direct neighbours are used.
 */
fun computeTrackNormalAt(
    points: List<GTData>,
    index: Int,
    chordHalfWindow: Int = 8
): Offset {
    // With fewer than two samples there is no direction. Offset.Zero makes any caller's normal
    // offset vanish.
    if (points.size < 2) return Offset.Zero
    // The index is clamped, so out-of-range requests use the first or last sample.
    val safeIdx = index.coerceIn(0, points.lastIndex)
    // The window is clipped at both list ends; e.g. index 3 with half window 8 in 100 samples
    // gives a chord from 0 to 11.
    val i0 = (safeIdx - chordHalfWindow).coerceAtLeast(0)
    val i1 = (safeIdx + chordHalfWindow).coerceAtMost(points.lastIndex)
    val chordStart: Int
    val chordEnd: Int
    // Equal bounds mean the window holds only one sample. Then the direct neighbours are used, and
    // at a list end one side clamps to the index itself (index 0 gives chord 0 to 1).
    if (i0 == i1) {
        chordStart = (safeIdx - 1).coerceAtLeast(0)
        chordEnd = (safeIdx + 1).coerceAtMost(points.lastIndex)
    } else {
        chordStart = i0
        chordEnd = i1
    }
    val p0 = points[chordStart]
    val p1 = points[chordEnd]
    val dx = p1.positionX - p0.positionX
    val dz = p1.positionZ - p0.positionZ
    val len = sqrt(dx * dx + dz * dz)
    // Near-identical endpoints, for instance a stationary car across the whole window, give no
    // usable direction. Returning zero avoids dividing by a near-zero length.
    if (len < 0.0001f) return Offset.Zero
    // Left-hand perpendicular of the chord in world XZ: perpX = -dz/len, perpZ = dx/len.
    // 2D screen Y = world Z, so the resulting (perpX, perpZ) is directly the screen-space offset.
    val perpX = -dz / len
    val perpY = dx / len
    // The offset has unit length, so callers multiply it by a pixel distance.
    return Offset(perpX, perpY)
}

/**
 * Draws the driving-input colored (green/brake/dashed-coast) line directly from
 * a [GTData] slice using the shared map projection (scale + offsets).
 *
 * When [normalOffsetPx] is non-zero, every sample is pushed sideways along the local
 * track normal from [computeTrackNormalAt]. [lanePath] collects that offset line and,
 * when [laneColor] is given, is drawn underneath the driving-input paths.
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
    maxIndex: Int = points.size - 1,
    normalOffsetPx: Float = 0f,
    lanePath: Path? = null,
    laneColor: Color? = null
) {
    if (points.isEmpty()) return
    // maxIndex is clamped into the list. If that leaves fewer than two usable samples
    // (effectiveMax 0), nothing is drawn.
    val effectiveMax = maxIndex.coerceIn(0, points.size - 1)
    if (effectiveMax < 1) return
    accelPath.reset()
    brakePath.reset()
    coastPath.reset()
    // The lane path is optional and only cleared when supplied.
    lanePath?.reset()
    var lastState: DrivingState? = null

    var prevIndex = 0
    // Normals are computed only when an offset is requested, because each call reads a chord
    // window of samples.
    val normal0 = if (normalOffsetPx != 0f) computeTrackNormalAt(points, 0) else Offset.Zero
    // Every screen point is the projected world position shifted sideways by normal *
    // normalOffsetPx, so the driving paths and the lane share the same offset line.
    var prevX = points[0].positionX * scale + offsetX + normal0.x * normalOffsetPx
    var prevY = points[0].positionZ * scale + offsetY + normal0.y * normalOffsetPx
    // The lane is one continuous polyline. The driving paths, by contrast, split into subpaths
    // whenever the state changes.
    lanePath?.moveTo(prevX, prevY)
    // Sampling starts at step and advances by step; e.g. step 3 visits 0, 3, 6, and so on. Skipped
    // samples contribute neither position nor throttle/brake.
    var currIndex = step
    while (currIndex <= effectiveMax) {
        val pCurr = points[currIndex]
        val currNormal = if (normalOffsetPx != 0f) computeTrackNormalAt(points, currIndex) else Offset.Zero
        val x = pCurr.positionX * scale + offsetX + currNormal.x * normalOffsetPx
        val y = pCurr.positionZ * scale + offsetY + currNormal.y * normalOffsetPx

        lanePath?.lineTo(x, y)

        // A segment takes the state of its end sample, matching the other two drawing functions.
        val state = getDrivingState(pCurr.throttle, pCurr.brake)
        buildDrivingPathSegment(prevX, prevY, x, y, state, lastState, accelPath, brakePath, coastPath, zoomLevel)

        lastState = state
        // Remembers the last visited index so the tail check below can tell whether effectiveMax
        // was reached.
        prevIndex = currIndex
        prevX = x
        prevY = y
        currIndex += step
    }

    // When the stride does not land on effectiveMax, one closing segment is added so the line ends
    // exactly there. For example, effectiveMax 10 with step 3 visits 0, 3, 6, 9, and this adds 9
    // to 10.
    if (prevIndex < effectiveMax) {
        val pCurr = points[effectiveMax]
        val currNormal = if (normalOffsetPx != 0f) computeTrackNormalAt(points, effectiveMax) else Offset.Zero
        val x = pCurr.positionX * scale + offsetX + currNormal.x * normalOffsetPx
        val y = pCurr.positionZ * scale + offsetY + currNormal.y * normalOffsetPx

        lanePath?.lineTo(x, y)

        val state = getDrivingState(pCurr.throttle, pCurr.brake)
        buildDrivingPathSegment(prevX, prevY, x, y, state, lastState, accelPath, brakePath, coastPath, zoomLevel)
    }

    // The lane is stroked before the driving paths so it sits underneath them. Its width is 2.3
    // times the base width, but never less than 2.2dp.
    if (lanePath != null && laneColor != null) {
        drawPath(
            path = lanePath,
            color = laneColor,
            style = Stroke(
                width = maxOf(baseStrokeWidth * 2.3f, 2.2.dp.toPx()),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }

    renderDynamicTrackPaths(
        accelPath, brakePath, coastPath,
        baseStrokeWidth, accelColor, brakeColor, coastColor, zoomLevel
    )
}

/**
 * Appends one segment to the path of its state. A run of the same state extends the current
 * subpath with lineTo. A change of state or a fresh start first moves to the segment start, so a
 * path never draws a connecting line across another state's stretch. Braking segments are expanded
 * into a zigzag between the two points.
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
    when (state) {
        DrivingState.ACCELERATING -> {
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
            val dx = currX - prevX
            val dy = currY - prevY
            val len = sqrt(dx * dx + dy * dy)

            // moveTo happens only when a braking run begins. Within a run, the path already ends
            // at prevX, prevY.
            if (lastState != DrivingState.BRAKING) {
                brakePath.moveTo(prevX, prevY)
            }

            // Segments under 2px are too short for a visible zigzag and are drawn straight.
            if (len < 2f) {
                brakePath.lineTo(currX, currY)
                return
            }

            // Normalized perpendicular vector
            val nx = -dy / len
            val ny = dx / len
            // Normalized tangent vector
            val tx = dx / len
            val ty = dy / len

            // Controls zigzag frequency and amplitude
            val halfWave = (3.5f * zoomLevel).coerceIn(2.5f, 6f)
            // At least two steps guarantee at least one offset vertex. For example, len 20 at zoom
            // 1 gives halfWave 3.5, steps 5, stepDist 4.
            val steps = max(2, (len / halfWave).toInt())
            val stepDist = len / steps
            // Amplitude is 1.6px at zoom 1, clamped to 1.3..3.5px.
            val amp = (1.6f * zoomLevel).coerceIn(1.3f, 3.5f)

            // Places steps - 1 interior vertices, alternating sides of the segment: odd s goes
            // along +normal, even s along -normal. With steps 5 and stepDist 4, vertices sit 4, 8,
            // 12 and 16px along the segment.
            for (s in 1 until steps) {
                val sign = if (s % 2 == 1) 1f else -1f
                val along = s * stepDist
                val zx = prevX + tx * along + nx * amp * sign
                val zy = prevY + ty * along + ny * amp * sign
                brakePath.lineTo(zx, zy)
            }
            // Ends exactly on the segment end point, so the next segment of any state starts from
            // the true sample position.
            brakePath.lineTo(currX, currY)
        }
    }
}

/**
 * Strokes the paths in a fixed order: accel, then coast, then brake. Brake zigzags therefore paint
 * over the other two where they overlap. The brake stroke is 1.15 times the base width and is kept
 * no thinner than the base width.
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
    // Draw Accel Path (Solid)
    drawPath(
        path = accelPath,
        color = accelColor,
        style = Stroke(width = baseStrokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )

    // Draw Coast Path (Dashed)
    val dotLength = (2.0f * zoomLevel).coerceIn(1.5f, 3.5f)
    // The dash pattern is on-length then off-length, in pixels. At zoom 1 it is 2 on and 4.5 off;
    // at zoom 2 it is 3.5 and 8, both clamped from 4 and 9.
    val gapLength = (4.5f * zoomLevel).coerceIn(3.5f, 8f)
    drawPath(
        path = coastPath,
        color = coastColor,
        style = Stroke(
            width = baseStrokeWidth,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dotLength, gapLength), 0f)
        )
    )

    // Draw Brake Path (Zigzag pattern saw-tooth)
    drawPath(
        path = brakePath,
        color = brakeColor,
        style = Stroke(width = (baseStrokeWidth * 1.15f).coerceAtLeast(baseStrokeWidth), cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

/**
 * Picks the start/finish marker for the currently rendered lap.
 *
 * Detection order, first for [points] and then for [secondaryPoints]:
 *   1) lap-number transition,
 *   2) closed-loop flying lap (start packet as lap boundary).
 * Otherwise the finish packet of [points] is used, or of [secondaryPoints] when [points] is empty.
 */
internal fun resolveStartFinishLineFromTelemetry(
    points: List<GTData>,
    secondaryPoints: List<GTData> = emptyList()
): StartFinishLineMarker? {
    // Null here only when both lists are empty; later steps can still yield null.
    if (points.isEmpty() && secondaryPoints.isEmpty()) return null

    // A lap-number increase in the primary list takes precedence over every other source.
    findExplicitLapTransitionMarker(points)?.let { return it }

    // In a closed loop, the first packet is treated as the line.
    if (isClosedLoopFlyingLap(points)) {
        return markerFromStartPacket(points, 0)
    }

    findExplicitLapTransitionMarker(secondaryPoints)?.let { return it }

    if (isClosedLoopFlyingLap(secondaryPoints)) {
        return markerFromStartPacket(secondaryPoints, 0)
    }

    // In the fallback, the secondary list is used only when points is empty. A non-empty primary
    // list whose last packet is at the origin therefore gives null.
    val fallbackSource = points.ifEmpty { secondaryPoints }
    return markerFromFinishPacket(fallbackSource)
}

/**
 * A packet at world origin with no speed, velocity or rpm is rejected as an anchor, as a loop
 * endpoint and as a finish packet.
 */
private fun isUninitializedOriginPacket(p: GTData): Boolean {
    return p.positionX == 0f &&
        p.positionZ == 0f &&
        p.carSpeed <= 0f &&
        p.velocityX == 0f &&
        p.velocityZ == 0f &&
        p.rpm <= 0f
}

/**
 * True when the list starts and ends within 15 world units of each other and the first packet
 * already has carSpeed of at least 10. A recording that starts from standstill therefore does not
 * count.
 */
internal fun isClosedLoopFlyingLap(points: List<GTData>): Boolean {
    if (points.size < 2) return false
    val first = points.first()
    val last = points.last()
    if (isUninitializedOriginPacket(first) || isUninitializedOriginPacket(last)) return false
    val dx = last.positionX - first.positionX
    val dz = last.positionZ - first.positionZ
    val closureDist = sqrt(dx * dx + dz * dz)
    // For example, first at (0,0) with carSpeed 120 and last at (9,12): closure is 15, so the lap
    // is closed.
    return closureDist <= 15f && first.carSpeed >= 10f
}

/**
 * Returns a marker at the first packet whose lap number is exactly one above its predecessor's.
 */
private fun findExplicitLapTransitionMarker(
    points: List<GTData>
): StartFinishLineMarker? {
    if (points.size < 2) return null
    for (i in 1 until points.size) {
        val prev = points[i - 1]
        val curr = points[i]
        // Skips negative previous laps, decreases, and jumps of more than one lap.
        if (prev.currentLap < 0 || curr.currentLap.toInt() != prev.currentLap + 1) continue

        val dx = curr.positionX - prev.positionX
        val dz = curr.positionZ - prev.positionZ
        val stepDist = sqrt(dx * dx + dz * dz)
        // A jump of 150 world units or more between the two packets is rejected, as is an origin
        // packet. For example, a 40-unit step places the marker at curr.
        if (stepDist < 150f && !isUninitializedOriginPacket(curr)) {
            return markerFromStartPacket(points, i, fallbackPrev = prev)
        }
    }
    return null
}

/**
 * Anchors a marker at points[startIndex] and picks its forward direction, in order: the first
 * later packet at least 2 units away, then the anchor velocity if its length is at least 0.5, then
 * the step from fallbackPrev, else +X. The vector is not normalized; drawStartFinishLine does
 * that.
 */
private fun markerFromStartPacket(
    points: List<GTData>,
    startIndex: Int,
    fallbackPrev: GTData? = null
): StartFinishLineMarker? {
    if (startIndex < 0 || startIndex >= points.size) return null
    val anchor = points[startIndex]
    if (isUninitializedOriginPacket(anchor)) return null

    // Looking ahead for a packet at least 2 units away keeps the direction from resting on
    // near-identical positions.
    var nextPt: GTData? = null
    for (i in (startIndex + 1) until points.size) {
        val cand = points[i]
        val dx = cand.positionX - anchor.positionX
        val dz = cand.positionZ - anchor.positionZ
        if (sqrt(dx * dx + dz * dz) >= 2f) {
            nextPt = cand
            break
        }
    }

    val velLen = sqrt(anchor.velocityX * anchor.velocityX + anchor.velocityZ * anchor.velocityZ)
    val dirX: Float
    val dirZ: Float
    when {
        nextPt != null -> {
            dirX = nextPt.positionX - anchor.positionX
            dirZ = nextPt.positionZ - anchor.positionZ
        }
        velLen >= 0.5f -> {
            dirX = anchor.velocityX
            dirZ = anchor.velocityZ
        }
        fallbackPrev != null -> {
            dirX = anchor.positionX - fallbackPrev.positionX
            dirZ = anchor.positionZ - fallbackPrev.positionZ
        }
        else -> {
            dirX = 1f
            dirZ = 0f
        }
    }

    return StartFinishLineMarker(
        x = anchor.positionX,
        z = anchor.positionZ,
        dirX = dirX,
        dirZ = dirZ
    )
}

/**
 * Mirrors markerFromStartPacket at the end of the list. It anchors on the last packet and looks
 * backwards for direction, with no fallbackPrev stage.
 */
private fun markerFromFinishPacket(points: List<GTData>): StartFinishLineMarker? {
    if (points.isEmpty()) return null
    val last = points.last()
    if (isUninitializedOriginPacket(last)) return null

    var prevPt: GTData? = null
    // With a single packet the range (-1 downTo 0) is empty, so prevPt stays null and velocity or
    // +X decides the direction.
    for (i in (points.lastIndex - 1) downTo 0) {
        val cand = points[i]
        val dx = last.positionX - cand.positionX
        val dz = last.positionZ - cand.positionZ
        if (sqrt(dx * dx + dz * dz) >= 2f) {
            prevPt = cand
            break
        }
    }

    val velLen = sqrt(last.velocityX * last.velocityX + last.velocityZ * last.velocityZ)
    val dirX: Float
    val dirZ: Float
    when {
        prevPt != null -> {
            dirX = last.positionX - prevPt.positionX
            dirZ = last.positionZ - prevPt.positionZ
        }
        velLen >= 0.5f -> {
            dirX = last.velocityX
            dirZ = last.velocityZ
        }
        else -> {
            dirX = 1f
            dirZ = 0f
        }
    }

    return StartFinishLineMarker(
        x = last.positionX,
        z = last.positionZ,
        dirX = dirX,
        dirZ = dirZ
    )
}

/**
 * Draws a checkered start/finish crossing line centered at [startX]/[startZ].
 *
 * The line is drawn **across** the track (perpendicular to forward driving direction).
 * [dirX]/[dirZ] are the track-forward direction vector in world XZ.
 */
fun DrawScope.drawStartFinishLine(
    startX: Float,
    startZ: Float,
    dirX: Float,
    dirZ: Float,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    zoomLevel: Float,
    textMeasurer: TextMeasurer? = null,
    label: String = "S/F"
) {
    // Same projection as the track lines: world X to screen X, world Z to screen Y.
    val cx = startX * scale + offsetX
    val cy = startZ * scale + offsetY

    // The direction is normalized here; a near-zero vector falls back to +X.
    val dirLen = sqrt(dirX * dirX + dirZ * dirZ)
    val tx = if (dirLen > 0.001f) dirX / dirLen else 1f
    val ty = if (dirLen > 0.001f) dirZ / dirLen else 0f
    // Perpendicular vector (across track) so the bar spans the racing surface.
    val nx = -ty
    val ny = tx

    // Zoom is clamped to 1..2.2, so the half length ranges from 9.5dp to about 20.9dp.
    val zoomFactor = zoomLevel.coerceIn(1f, 2.2f)
    val halfLen = (9.5f * zoomFactor).dp.toPx()
    val p1 = Offset(cx - nx * halfLen, cy - ny * halfLen)
    val p2 = Offset(cx + nx * halfLen, cy + ny * halfLen)

    // Draw a dark backing first, slightly longer than the bar.
    val outerOffset = halfLen + 1.5.dp.toPx()
    // The backing is 1.5dp longer at each end and wider than the bar, so it frames the bar.
    drawLine(
        color = Color(0xEE090D16),
        start = Offset(cx - nx * outerOffset, cy - ny * outerOffset),
        end = Offset(cx + nx * outerOffset, cy + ny * outerOffset),
        strokeWidth = (5f * zoomFactor).dp.toPx(),
        cap = StrokeCap.Butt
    )

    // Checker bar (4 segments): alternate white/yellow for a finish-line look.
    val segments = 4
    val barStroke = (3f * zoomFactor).dp.toPx()
    // The whole bar is drawn in white first. Odd segments (1 and 3 of 0..3) are then overdrawn in
    // the second color, alternating from p1 to p2.
    drawLine(Color.White, p1, p2, strokeWidth = barStroke, cap = StrokeCap.Butt)
    for (i in 0 until segments) {
        if (i % 2 == 1) {
            // Segment i spans the fraction i/4 to (i+1)/4 of the bar; e.g. i 1 covers 0.25 to 0.5.
            val fStart = i.toFloat() / segments
            val fEnd = (i + 1).toFloat() / segments
            val sx = p1.x + (p2.x - p1.x) * fStart
            val sy = p1.y + (p2.y - p1.y) * fStart
            val ex = p1.x + (p2.x - p1.x) * fEnd
            val ey = p1.y + (p2.y - p1.y) * fEnd
            drawLine(
                color = Color(0xFFFACC15),
                start = Offset(sx, sy),
                end = Offset(ex, ey),
                strokeWidth = barStroke,
                cap = StrokeCap.Butt
            )
        }
    }

    // The label sits 4dp beyond the p2 end of the bar, nudged left 8dp and up 6dp. Its font size
    // scales with zoom clamped to 1..1.4.
    if (textMeasurer != null && label.isNotEmpty()) {
        val labelOffsetDist = halfLen + 4.dp.toPx()
        val lx = cx + nx * labelOffsetDist - 8.dp.toPx()
        val ly = cy + ny * labelOffsetDist - 6.dp.toPx()
        drawText(
            textMeasurer = textMeasurer,
            text = label,
            topLeft = Offset(lx, ly),
            style = TextStyle(
                color = Color(0xFFFACC15),
                fontSize = (9.5f * zoomLevel.coerceIn(1f, 1.4f)).sp,
                fontWeight = FontWeight.ExtraBold
            )
        )
    }
}

/**
 * Draws the start/finish line resolved by [resolveStartFinishLineFromTelemetry].
 * If no marker can be resolved, nothing is drawn for this frame.
 */
fun DrawScope.drawStartFinishLineFromTelemetry(
    points: List<GTData>,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    zoomLevel: Float,
    textMeasurer: TextMeasurer? = null,
    secondaryPoints: List<GTData> = emptyList()
) {
    // The marker is resolved from the packet lists on every call.
    val marker = resolveStartFinishLineFromTelemetry(points, secondaryPoints) ?: return
    drawStartFinishLine(
        startX = marker.x,
        startZ = marker.z,
        dirX = marker.dirX,
        dirZ = marker.dirZ,
        scale = scale,
        offsetX = offsetX,
        offsetY = offsetY,
        zoomLevel = zoomLevel,
        textMeasurer = textMeasurer,
        label = "S/F"
    )
}

/**
 * Takes an already resolved marker and skips the packet scan; null draws nothing.
 */
fun DrawScope.drawStartFinishLineFromMarker(
    marker: StartFinishLineMarker?,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    zoomLevel: Float,
    textMeasurer: TextMeasurer? = null
) {
    if (marker == null) return
    drawStartFinishLine(
        startX = marker.x,
        startZ = marker.z,
        dirX = marker.dirX,
        dirZ = marker.dirZ,
        scale = scale,
        offsetX = offsetX,
        offsetY = offsetY,
        zoomLevel = zoomLevel,
        textMeasurer = textMeasurer,
        label = "S/F"
    )
}

/**
 * A compact HUD legend explaining the colors on the driving line:
 * - Green: Accelerating
 * - Red: Braking
 * - Gray Dashed: Coasting
 */
@Composable
fun TrackMapLegend(
    modifier: Modifier = Modifier,
    accelColor: Color = Color.Green,
    brakeColor: Color = Color(0xFFEF4444),
    coastColor: Color = Color(0xFFE2E8F0)
) {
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
            // 1. Start/Finish crossing line marker
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tiny finish-flag icon
                Canvas(modifier = Modifier.size(6.dp, 10.dp)) {
                    // Flag icon: a full-height white line, with its middle half (25% to 75% of the
                    // height) overdrawn in the label color.
                    drawLine(
                        color = Color.White,
                        start = Offset(size.width / 2, 0f),
                        end = Offset(size.width / 2, size.height),
                        strokeWidth = 2.dp.toPx()
                    )
                    drawLine(
                        color = Color(0xFFFACC15),
                        start = Offset(size.width / 2, size.height * 0.25f),
                        end = Offset(size.width / 2, size.height * 0.75f),
                        strokeWidth = 2.dp.toPx()
                    )
                }
                Text(
                    text = "S/F",
                    color = Color(0xFFFACC15),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // 2. Accel (Throttle)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Canvas(modifier = Modifier.size(14.dp, 8.dp)) {
                    // The same 1.25dp stroke as the default map line width.
                    drawLine(
                        color = accelColor,
                        start = Offset(0f, size.height / 2),
                        end = Offset(size.width, size.height / 2),
                        strokeWidth = 1.25.dp.toPx()
                    )
                }
                Text(
                    text = "Accel",
                    color = Color(0xFF94A3B8),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // 3. Brake
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Canvas(modifier = Modifier.size(16.dp, 8.dp)) {
                    // A fixed zigzag through x 0, 4, 8, 12dp and the full width, peaking 2dp from
                    // the top and bottom edges.
                    val p = Path().apply {
                        moveTo(0f, size.height / 2)
                        lineTo(4.dp.toPx(), 2.dp.toPx())
                        lineTo(8.dp.toPx(), size.height - 2.dp.toPx())
                        lineTo(12.dp.toPx(), 2.dp.toPx())
                        lineTo(size.width, size.height / 2)
                    }
                    drawPath(
                        p,
                        color = brakeColor,
                        style = Stroke(width = 1.dp.toPx(), join = StrokeJoin.Round)
                    )
                }
                Text(
                    text = "Brake",
                    color = Color(0xFF94A3B8),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // 4. Coast
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Canvas(modifier = Modifier.size(14.dp, 8.dp)) {
                    // Dash lengths here are in dp and fixed. On the map they are raw pixels scaled
                    // by zoom.
                    val p = Path().apply {
                        moveTo(0f, size.height / 2)
                        lineTo(size.width, size.height / 2)
                    }
                    drawPath(
                        p,
                        color = coastColor,
                        style = Stroke(
                            width = 1.25.dp.toPx(),
                            cap = StrokeCap.Round,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 3.dp.toPx()), 0f)
                        )
                    )
                }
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

/**
 * Resolves heading yaw in full-map XZ space from the rotation quaternion.
 * Falls back to velocity, then fallback deltas.
 */
internal fun resolveCarHeadingRadians(
    rotationPitch: Float,
    rotationYaw: Float,
    rotationRoll: Float,
    rotationW: Float,
    velocityX: Float = 0f,
    velocityZ: Float = 0f,
    fallbackDirX: Float = 0f,
    fallbackDirZ: Float = 0f
): Float? {
    // Squared length of the quaternion, with the pitch, yaw, roll and W fields used as its x, y, z
    // and w components.
    val qNormSq = rotationPitch * rotationPitch +
        rotationYaw * rotationYaw +
        rotationRoll * rotationRoll +
        rotationW * rotationW
    // The quaternion is used only when its squared length lies in 0.85..1.15. NaN, infinite or
    // far-off values skip to the velocity fallback.
    if (qNormSq.isFinite() && qNormSq in 0.85f..1.15f) {
        // Renormalizing removes the small scale error the range allows before the axis is rotated.
        val invNorm = 1f / sqrt(qNormSq)
        val qx = rotationPitch * invNorm
        val qy = rotationYaw * invNorm
        val qz = rotationRoll * invNorm
        val qw = rotationW * invNorm
        // (fx, fz) is the XZ projection of the local -Z axis rotated by the quaternion. The
        // identity quaternion gives (0, -1), a heading of -π/2.
        val fx = -2f * (qx * qz + qw * qy)
        val fz = 2f * (qx * qx + qy * qy) - 1f
        // When that axis points almost straight up or down, its XZ projection vanishes and the
        // heading is undefined, so the velocity fallback is tried instead.
        if (fx * fx + fz * fz >= 1e-6f) {
            return atan2(fz, fx)
        }
    }

    val velSq = velocityX * velocityX + velocityZ * velocityZ
    // Velocity is used only at speed 0.5 or more (squared 0.25).
    if (velSq.isFinite() && velSq >= 0.25f) {
        return atan2(velocityZ, velocityX)
    }

    val fallbackSq = fallbackDirX * fallbackDirX + fallbackDirZ * fallbackDirZ
    if (fallbackSq.isFinite() && fallbackSq >= 1e-6f) {
        return atan2(fallbackDirZ, fallbackDirX)
    }

    // Null when neither rotation, velocity nor the fallback delta gives a direction.
    return null
}

/**
 * Reads one clamped frame and builds the fallback direction from the positions 3 samples before
 * and after it. Frame 1 uses samples 0 and 4.
 */
internal fun resolveCarHeadingFromTelemetry(
    points: List<GTData>,
    frameIndex: Int
): Float? {
    if (points.isEmpty()) return null
    val safeIdx = frameIndex.coerceIn(0, points.lastIndex)
    val frame = points[safeIdx]

    val prevIdx = (safeIdx - 3).coerceAtLeast(0)
    val nextIdx = (safeIdx + 3).coerceAtMost(points.lastIndex)
    // With a single sample both indices coincide, so the fallback is zero and only rotation or
    // velocity can give a heading.
    val fallbackDx = if (nextIdx > prevIdx) points[nextIdx].positionX - points[prevIdx].positionX else 0f
    val fallbackDz = if (nextIdx > prevIdx) points[nextIdx].positionZ - points[prevIdx].positionZ else 0f

    return resolveCarHeadingRadians(
        rotationPitch = frame.rotationPitch,
        rotationYaw = frame.rotationYaw,
        rotationRoll = frame.rotationRoll,
        rotationW = frame.rotationW,
        velocityX = frame.velocityX,
        velocityZ = frame.velocityZ,
        fallbackDirX = fallbackDx,
        fallbackDirZ = fallbackDz
    )
}

/**
 * High-visibility dart-shaped car marker.
 *
 * - `sizePx`: base size of the dart in pixels.
 * - `headingRad`: direction to face, in render-space radians.
 * - `fillColor` + `outlineColor`: body + white outline for visibility on map.
 * - `haloScale` + `haloAlpha`: optional enlarged, translucent halo behind the body.
 * - `reusablePath`: optional hoisted Path to reduce per-frame allocations.
 */
fun DrawScope.drawCarHeadingTriangle(
    center: Offset,
    headingRad: Float,
    sizePx: Float,
    fillColor: Color,
    outlineColor: Color = Color.White,
    outlineWidthPx: Float = 1.2.dp.toPx(),
    haloScale: Float = 0f,
    haloAlpha: Float = 0.28f,
    reusablePath: Path? = null
) {
    // Forward is (cos, sin) of the heading. The perpendicular (-sin, cos) is forward rotated by a
    // quarter turn and sets the wing spread.
    val cosA = cos(headingRad)
    val sinA = sin(headingRad)
    val perpX = -sinA
    val perpY = cosA

    // One path serves the halo, body and outline in turn; populateDartPath resets it before each
    // use.
    val path = reusablePath ?: Path()

    // Halo (oversized dart behind the main body for glow effect)
    if (haloScale > 1f && haloAlpha > 0f) {
        // The halo is drawn only when haloScale exceeds 1 and haloAlpha is positive. It is drawn
        // first so the body paints over it.
        populateDartPath(sizePx, center, cosA, sinA, perpX, perpY, path, haloScale)
        drawPath(path, fillColor.copy(alpha = haloAlpha))
    }

    // Main body
    populateDartPath(sizePx, center, cosA, sinA, perpX, perpY, path, 1f)
    // The path now holds the unscaled dart, so the fill and the outline below use the same shape.
    drawPath(path, fillColor)

    // Outline for visibility
    if (outlineWidthPx > 0f) {
        // The miter join keeps the nose and wing tips pointed instead of rounded.
        drawPath(
            path,
            outlineColor,
            style = Stroke(width = outlineWidthPx, join = StrokeJoin.Miter)
        )
    }
}

/**
 * Dart geometry: a nose pointing forward, two rear wings and a cockpit notch
 * between the wings, set in towards the center.
 *
 * Populates the provided path for reuse rather than creating a new one.
 */
private fun populateDartPath(
    sizePx: Float,
    center: Offset,
    cosA: Float,
    sinA: Float,
    perpX: Float,
    perpY: Float,
    path: Path,
    scale: Float
) {
    // Sizes are relative to s: nose 1.45s ahead, wings 0.92s behind and 0.82s to each side, notch
    // 0.45s behind. With s 10, heading 0 and center (0,0), this gives nose (14.5,0), wings
    // (-9.2,±8.2) and notch (-4.5,0).
    val s = sizePx * scale
    val tipX = center.x + cosA * (s * 1.45f)
    val tipY = center.y + sinA * (s * 1.45f)

    val rearCenterX = center.x - cosA * (s * 0.92f)
    val rearCenterY = center.y - sinA * (s * 0.92f)

    val halfWing = s * 0.82f
    val leftWingX = rearCenterX + perpX * halfWing
    val leftWingY = rearCenterY + perpY * halfWing
    val rightWingX = rearCenterX - perpX * halfWing
    val rightWingY = rearCenterY - perpY * halfWing

    val notchX = center.x - cosA * (s * 0.45f)
    val notchY = center.y - sinA * (s * 0.45f)

    // Resetting keeps the halo and body shapes from accumulating in the shared path.
    path.reset()
    path.moveTo(tipX, tipY)                       // nose
    path.lineTo(leftWingX, leftWingY)             // left wing rear
    path.lineTo(notchX, notchY)                   // cockpit notch
    path.lineTo(rightWingX, rightWingY)           // right wing rear
    // Closing draws the last edge from the right wing back to the nose.
    path.close()
}
