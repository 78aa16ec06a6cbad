/*
 * Draws a live 3D wireframe of a car whose chassis corners rise and sink with per-corner
 * suspension load from telemetry. SuspensionSkeletonView throttles incoming GTData and turns each
 * kept sample into four loads through calculateTireSuspensionLoads, using a baseline tracker that
 * lives across recompositions. It then animates the loads and converts them into corner height
 * offsets. drawSuspensionSkeleton uses those heights to offset every chassis node, while the
 * wheels stay put and are coloured by load. Pitch and roll angles are derived from the same
 * heights and shown as text under the drawing.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Car geometry in model units; HALF_TRACK and HALF_WHEELBASE are also the half-baselines for the
 * roll and pitch angles below.
 */
private const val HALF_TRACK = 0.9f
private const val HALF_WHEELBASE = 1.3f
private const val WHEEL_RADIUS = 0.33f
private const val BODY_HALF_LENGTH = 2.1f
private const val FRAME_Y = 0.55f
private const val ROOF_Y = 1.22f
/**
 * Height change per unit of load in dy: a load of 1.0 gives -(1.0 - 0.45) * 0.5 = -0.275.
 */
private const val TRAVEL_PER_LOAD = 0.5f
/**
 * Camera angles passed unchanged to Projector for every frame.
 */
private const val CAMERA_YAW = -0.45f
private const val CAMERA_TILT = 0.3f

/**
 * Dashboard card showing the live suspension view.
 */
@Composable
fun SuspensionCard(modifier: Modifier = Modifier, data: GTData?) {
    // Fills the whole card body with the skeleton view.
    DashboardCard(modifier = modifier, label = "Suspension") {
        SuspensionSkeletonView(data = data, modifier = Modifier.fillMaxSize())
    }
}

/**
 * Throttles the telemetry, derives four smoothed corner loads, draws the skeleton on a full-size
 * Canvas and overlays a pitch/roll readout at the bottom. The 90 ms animations bridge the gaps
 * between the throttled updates, so the wheels and body move smoothly instead of stepping.
 */
@Composable
fun SuspensionSkeletonView(data: GTData?, modifier: Modifier = Modifier) {
    // Throttle the sampled telemetry before it feeds the model: at most one
    // update every 50 ms, while null data passes through immediately.
    var displayedData by remember { mutableStateOf(data) }
    // Starts at 0 so the first check after composition always passes. The check runs only when
    // this function recomposes, so a sample skipped inside the 50 ms window is not shown until a
    // later recomposition passes the check.
    var lastUpdateMs by remember { mutableStateOf(0L) }
    val now = getCurrentTimeMillis()
    if (now - lastUpdateMs >= 50L || data == null) {
        displayedData = data
        lastUpdateMs = now
    }

    // Baseline tracker kept across recompositions.
    val baselineTracker = remember { SuspensionBaselineTracker() }

    // Per-corner suspension loads for the throttled sample.
    val loads = calculateTireSuspensionLoads(displayedData, baselineTracker)

    val loadFL = loads.fl
    val loadFR = loads.fr
    val loadRL = loads.rl
    val loadRR = loads.rr

    // Each corner animates independently toward its newest load over 90 ms, a little longer than
    // the 50 ms throttle window.
    val fl by animateFloatAsState(loadFL, tween(90))
    val fr by animateFloatAsState(loadFR, tween(90))
    val rl by animateFloatAsState(loadRL, tween(90))
    val rr by animateFloatAsState(loadRR, tween(90))

    val textMeasurer = rememberTextMeasurer()

    // Chassis height offset per corner: loads above 0.45 lower the corner,
    // lighter loads raise it.
    fun dy(load: Float) = -(load - 0.45f) * TRAVEL_PER_LOAD

    // Examples: a load of 0.45 leaves the corner at 0, a load of 0.85 lowers it by 0.2 and a load
    // of 0.05 raises it by 0.2.
    val heights = CornerHeights(dy(fl), dy(fr), dy(rl), dy(rr))

    Box(modifier) {
        Canvas(Modifier.fillMaxSize()) {
            drawSuspensionSkeleton(
                heights,
                fl, fr, rl, rr, textMeasurer,
            )
        }
        // Pitch (+ = front higher than rear) and Roll (+ = right side higher
        // than left).
        val frontH = (heights.fl + heights.fr) * 0.5f
        // Worked example: fronts at -0.1 and rears at +0.1 give atan(-0.2 / 2.6) ≈ -4.4°, so the
        // nose is down.
        val rearH = (heights.rl + heights.rr) * 0.5f
        val leftH = (heights.fl + heights.rl) * 0.5f
        val rightH = (heights.fr + heights.rr) * 0.5f
        // Convert radians to degrees with a float pi so the whole calculation stays in Float.
        val pitchDeg = atan((frontH - rearH) / (2f * HALF_WHEELBASE)) * 180f / Math.PI.toFloat()
        val rollDeg = atan((rightH - leftH) / (2f * HALF_TRACK)) * 180f / Math.PI.toFloat()
        Text(
            "Pitch ${formatSigned(pitchDeg)}°   Roll ${formatSigned(rollDeg)}°",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp),
            color = Color.White.copy(alpha = 0.75f),
            fontSize = 9.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
            softWrap = false, maxLines = 1,
        )
    }
}

/**
 * Rounds the magnitude half-up to tenths and rebuilds the text from integers. The sign is a space
 * inside ±0.05, which keeps the text width stable; for example -0.04 gives " 0.0" and 0.06 gives
 * "+0.1".
 */
private fun formatSigned(v: Float): String {
    val tenths = (abs(v) * 10f + 0.5f).toInt()
    val sign = if (v < -0.05f) "-" else if (v > 0.05f) "+" else " "
    return sign + (tenths / 10) + "." + (tenths % 10)
}

/**
 * Paints in a fixed order: floor grid, static ghost outline, wheels and springs, the height-offset
 * chassis and cabin, labels, lamps and the centre-of-gravity marker. Later strokes draw over
 * earlier ones, and only chassis nodes built through b follow the corner heights.
 */
private fun DrawScope.drawSuspensionSkeleton(
    h: CornerHeights,
    lFL: Float, lFR: Float, lRL: Float, lRR: Float,
    textMeasurer: TextMeasurer,
) {
    val w = size.width; val hh = size.height
    // Skip degenerate canvases, where the scale would be zero or negative.
    if (w <= 1f || hh <= 1f) return

    // -- 3D projection -----------------------------------------------------
    val sc = min(w / 6.2f, hh / 3.9f)
    // The smaller ratio fits a model window of about 6.2 by 3.9 units; a 310 x 156 px canvas gives
    // min(50, 40) = 40 px per unit, centred in the canvas.
    val p = Projector(CAMERA_YAW, CAMERA_TILT, sc, w / 2f, hh * 0.5f)

    fun line(a: Offset, b: Offset, c: Color, s: Float) = drawLine(c, a, b, s)

    val hair = 1.dp.toPx(); val thin = 1.3f.dp.toPx(); val bold = 2.dp.toPx()

    // -- Floor grid --------------------------------------------------------
    val grid = Color(0xFF38BDF8).copy(alpha = 0.10f)
    // Floor grid on y = 0: five lines along z, 0.9 apart, and seven across x, 0.85 apart.
    for (i in -2..2) {
        line(p.project(i * 0.9f, 0f, -2.6f), p.project(i * 0.9f, 0f, 2.6f), grid, hair)
    }
    for (j in -3..3) {
        line(p.project(-2.2f, 0f, j * 0.85f), p.project(2.2f, 0f, j * 0.85f), grid, hair)
    }

    // -- Rigid ghost body (reference) --------------------------------------
    // Outline of the chassis at its rest height, as a reference for the live
    // body's tilt.
    val ghost = Color.White.copy(alpha = 0.13f)
    // Same corners and height as the live sill ring but with no height offset, so any gap between
    // the two shows the current tilt.
    val gl = -0.85f; val gr = 0.85f; val gf = 2.1f; val gb = -2.1f; val gtp = 0.55f
    val ghostRing = arrayOf(p.project(gl, gtp, gf), p.project(gr, gtp, gf), p.project(gr, gtp, gb), p.project(gl, gtp, gb))
    for (i in 0..3) line(ghostRing[i], ghostRing[(i + 1) % 4], ghost, hair)

    // -- Wheels (rigid - only the suspension moves) + compression coils ----
    // Loads are clamped to 0..1 and mapped to a colour; the wheel stays circular.
    val wheelX = floatArrayOf(-0.9f, 0.9f, -0.9f, 0.9f)
    val wheelZ = floatArrayOf(1.3f, 1.3f, -1.3f, -1.3f)
    val compression = floatArrayOf(lFL, lFR, lRL, lRR)
    // Every per-wheel array uses the order FL, FR, RL, RR, matching the load arguments.
    val dy = floatArrayOf(h.fl, h.fr, h.rl, h.rr)

    for (i in 0..3) {
        val wx = wheelX[i]; val wz = wheelZ[i]
        val c = compression[i].coerceIn(0f, 1f)
        val diam = getSuspensionLoadColor(c)

        // Fixed-size wheel disc.
        val wc = 14
        // The disc lies in the y-z plane. It starts at the top (y = 0.66, angle 0), and the 14th
        // segment returns to angle 2π, closing the ring.
        var prev = p.project(wx, 0.33f * 2f, wz)
        for (s in 1..wc) {
            val a = s.toFloat() / wc * 2f * Math.PI.toFloat()
            val cur = p.project(wx, 0.33f + 0.33f * cos(a), wz + 0.33f * sin(a))
            line(prev, cur, diam.copy(alpha = 0.55f), thin); prev = cur
        }
        drawCircle(diam, radius = 2.2f.dp.toPx(), center = p.project(wx, 0.33f, wz))

        // Coil spring between the wheel hub and the chassis mount; both ends
        // stay attached as the body moves.
        val hubY = 0.33f
        // The mount follows its corner height, so a corner lowered by 0.2 puts the mount at 0.57
        // and shortens the spring from 0.44 to 0.24.
        val chassisY = 0.77f + dy[i]
        val len = chassisY - hubY
        val coils = 6
        val coilAmp = 0.14f
        val sign = if (wx < 0f) 1f else -1f   // first offset points inward, toward the car centre
        var last = p.project(wx, hubY, wz)
        for (k in 1..coils) {
            val t = k.toFloat() / coils
            val y = hubY + len * t
            // Offsets alternate between ±0.14 to form a zigzag; the last point has no offset, so
            // the spring ends exactly on the mount.
            val xo = if (k == coils) 0f else sign * coilAmp * (if (k % 2 == 0) 1f else -1f)
            val nxt = p.project(wx + xo, y, wz)
            line(last, nxt, diam, bold); last = nxt
        }
    }

    // -- Smart-top chassis skeleton (inset narrower than the wheels) -------
    val body = Color(0xFFE2E8F0).copy(alpha = 0.85f)
    val bodyDim = Color(0xFF94A3B8).copy(alpha = 0.55f)
    val bodyL = -0.85f; val bodyR = 0.85f; val front = 2.1f; val back = -2.1f
    // These corners and this height match the ghost ring, so with all corner heights at zero the
    // live sill lies on top of the ghost.
    val baseY = 0.55f

    // Offset every chassis node by the corner heights at its position.
    fun b(x: Float, y: Float, z: Float) = p.project(x, y + h.at(x, z), z)

    // Sill rails
    val L0f = b(bodyL, baseY, front); val R0f = b(bodyR, baseY, front)
    val L0b = b(bodyL, baseY, back); val R0b = b(bodyR, baseY, back)
    // Closes the sill rectangle: front, rear, left and right rails.
    line(L0f, R0f, body, thin); line(L0b, R0b, body, thin)
    line(L0f, L0b, body, thin); line(R0f, R0b, body, thin)

    // Cross lines over each axle
    line(b(bodyL, baseY, 1.3f), b(bodyR, baseY, 1.3f), bodyDim, thin)
    line(b(bodyL, baseY, -1.3f), b(bodyR, baseY, -1.3f), bodyDim, thin)

    // Center body line
    line(b(0f, baseY, front), b(0f, baseY, back), bodyDim, hair)

    // Cabin (roof inset vs. the body corners for a smart-top look)
    val capIn = 0.68f; val capFront = 0.45f; val capRear = -0.85f
    // Belt line at 0.75 reaches forward to z = 0.95; the narrower roof (±0.68) spans z 0.45 to
    // -0.85 at height 1.22.
    val beltY = 0.75f; val roofY = 1.22f
    val bL0 = b(bodyL, beltY, 0.95f); val bR0 = b(bodyR, beltY, 0.95f)
    val cL0 = b(bodyL, beltY, capRear); val cR0 = b(bodyR, beltY, capRear)
    val cLt = b(-capIn, roofY, capFront); val cRt = b(capIn, roofY, capFront)
    val cLr = b(-capIn, roofY, capRear); val cRr = b(capIn, roofY, capRear)
    line(bL0, cLt, body, thin); line(bR0, cRt, body, thin)
    line(cL0, cLr, body, thin); line(cR0, cRr, body, thin)
    line(cLt, cRt, body, thin); line(cLr, cRr, body, thin)
    line(cLt, cLr, body, thin); line(cRt, cRr, body, thin)
    line(bL0, cL0, bodyDim, hair); line(bR0, cR0, bodyDim, hair)
    line(bL0, bR0, bodyDim, hair); line(cL0, cR0, bodyDim, hair)
    line(L0f, bL0, bodyDim, hair); line(R0f, bR0, bodyDim, hair)
    line(L0b, cL0, bodyDim, hair); line(R0b, cR0, bodyDim, hair)
    // Crossed diagonals mark the roof panel.
    line(cLt, cRr, bodyDim, hair); line(cRt, cLr, bodyDim, hair)

    // -- Wheel labels ------------------------------------------------------
    val labels = arrayOf("FL", "FR", "RL", "RR")
    val labelStyle = TextStyle(
        color = Color.White.copy(alpha = 0.80f),
        fontSize = 9.sp, fontWeight = FontWeight.Bold,
    )
    for (i in 0..3) {
        // Each label sits at the floor point under its wheel, centred horizontally and 2 dp below
        // it, so it does not move with the body.
        val lp = p.project(wheelX[i], 0f, wheelZ[i])
        val res = textMeasurer.measure(labels[i], labelStyle)
        drawText(res, topLeft = Offset(lp.x - res.size.width / 2f, lp.y + 2.dp.toPx()))
    }

    // -- Detail: headlights + taillights ----------------------------------
    run {
        // The lamps go through b, so they move with the tilted front and rear of the body.
        val hy = 0.67f; val hx = 0.60f       // lamp height / side offset
        // headlights (front)
        val hl = b(-hx, hy, front); val hr = b(hx, hy, front)
        val hotCol = Color(0xFFFDE68A)         // pale amber
        drawCircle(hotCol, radius = 2.5f.dp.toPx(), center = hl)
        drawCircle(hotCol, radius = 2.5f.dp.toPx(), center = hr)
        // taillights (rear)
        val tl = b(-hx, hy, back); val tr = b(hx, hy, back)
        val tailCol = Color(0xFFEF4444)        // red
        drawCircle(tailCol, radius = 2.5f.dp.toPx(), center = tl)
        drawCircle(tailCol, radius = 2.5f.dp.toPx(), center = tr)

        // tiny FRONT / REAR tags so orientation is unmistakable
        val frontRes = textMeasurer.measure(
            "FRONT", labelStyle.copy(color = Color(0xFFFDE68A)),
        )
        // The tags use p.project rather than b, so they stay fixed. FRONT is bottom-aligned to its
        // point ahead of the nose, and REAR is top-aligned behind the tail.
        val fMid = p.project(0f, baseY + 0.50f, front + 0.35f)
        drawText(frontRes, topLeft = Offset(fMid.x - frontRes.size.width / 2f,
            fMid.y - frontRes.size.height))
        val rearRes = textMeasurer.measure(
            "REAR", labelStyle.copy(color = Color(0xFFEF4444)),
        )
        val rMid = p.project(0f, baseY + 0.10f, back - 0.45f)
        drawText(rearRes, topLeft = Offset(rMid.x - rearRes.size.width / 2f, rMid.y))
    }

    // -- Centre of gravity marker (on the tilted body) ---------------------
    val cg = b(0f, 0.9f, 0f)
    val cgCol = Color(0xFFFBBF24)
    drawCircle(cgCol, radius = 3.dp.toPx(), center = cg)
    drawCircle(cgCol.copy(alpha = 0.5f), radius = 6.dp.toPx(), center = cg,
        style = Stroke(hair))
    line(cg, p.project(0f, 0f, 0f), cgCol.copy(alpha = 0.25f), hair)
}
