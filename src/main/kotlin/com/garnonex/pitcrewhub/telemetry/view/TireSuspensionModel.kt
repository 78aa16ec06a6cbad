package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.getCurrentTimeMillis
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

// Computes synthetic tire/suspension "load" visualization values from live telemetry.
// These are not sensor readouts; they're a lightweight dynamics-based proxy used for the
// mini-bars, derived from speed, accelerations, and (when available) suspension height.
data class TireSuspensionLoads(
    val rl: Float,
    val rr: Float,
    val fl: Float,
    val fr: Float
)

// Tire patch "load" is a relative 0..1 indicator (not Newtons), biased around a neutral baseline.
const val STATIC_SUSPENSION_LOAD = 0.45f  // neutral baseline

// Tracks baseline suspension heights to use as reference for delta calculation
class SuspensionBaselineTracker {
    private var baselineFL: Float = 0f
    private var baselineFR: Float = 0f
    private var baselineRL: Float = 0f
    private var baselineRR: Float = 0f
    private var initialized: Boolean = false
    private var sampleCount: Int = 0

    /**
     * Baselines are axle averages copied to both wheels of the axle, so FL always equals FR and RL
     * equals RR. Until one sample has all four heights above 0.001 the tracker stays uninitialized
     * and ignores input.
     */
    fun update(data: GTData) {
        val fl = data.suspensionFL
        val fr = data.suspensionFR
        val rl = data.suspensionRL
        val rr = data.suspensionRR

        // Initialize baseline on first valid data
        if (!initialized && fl > 0.001f && fr > 0.001f && rl > 0.001f && rr > 0.001f) {
            baselineFL = (fl + fr) * 0.5f
            baselineFR = baselineFL
            baselineRL = (rl + rr) * 0.5f
            baselineRR = baselineRL
            initialized = true
            sampleCount = 0
        } else if (!initialized) {
            return
        }

        // Update baseline with exponential moving average when car is stationary (speed < 1 km/h)
        if (data.carSpeed < 1f && sampleCount < 100) {
            // Smoothing runs only below 1 km/h and only for the first 100 such calls; after that
            // the baseline stays fixed. The count is per call, so repeated calls with the same
            // data count toward the 100.
            val alpha = 0.1f // Smoothing factor
            baselineFL = baselineFL * (1f - alpha) + ((fl + fr) * 0.5f) * alpha
            baselineFR = baselineFL
            baselineRL = baselineRL * (1f - alpha) + ((rl + rr) * 0.5f) * alpha
            baselineRR = baselineRL
            sampleCount++
        }
    }

    fun getBaselineFL(): Float = baselineFL
    fun getBaselineFR(): Float = baselineFR
    fun getBaselineRL(): Float = baselineRL
    fun getBaselineRR(): Float = baselineRR
    fun isInitialized(): Boolean = initialized
}

/**
 * Null data gives all-zero loads rather than the 0.45 baseline, so the bars read empty.
 */
fun calculateTireSuspensionLoads(data: GTData?, baselineTracker: SuspensionBaselineTracker? = null): TireSuspensionLoads {
    if (data == null) return TireSuspensionLoads(0f, 0f, 0f, 0f)

    if (baselineTracker != null) {
        baselineTracker.update(data)
    }

    val speedKmh = data.carSpeed.coerceAtLeast(0f)
    val angularVelY = data.angularVelocityY
    val throttle = data.throttle
    val brake = data.brake

    // Calculate lateral acceleration and handle edge cases
    val lateralAccRaw = calculateLateralG(speedKmh, angularVelY, data.sway)
    // Handle potential NaN or infinite values
    val lateralAcc = if (data.sway.isNaN() || !data.sway.isFinite()) {
        // Sway is invalid: use the yaw-rate estimate, or a neutral value when that is invalid too
        if (lateralAccRaw.isFinite()) lateralAccRaw else 0f
    } else {
        lateralAccRaw
    }

    // Calculate longitudinal acceleration and handle edge cases
    val longitudinalAcc = calculateLongitudinalG(
        speedKmh = speedKmh,
        throttle = throttle,
        brake = brake,
        surge = data.surge
    )

    // Heave: handle invalid/missing values
    val heaveAcc = if (data.heave.isNaN() || !data.heave.isFinite()) {
        0f
    } else {
        data.heave
    }

    // Heave in m/s² becomes G here. At 1 G the compression is 0.06; the clamp stops it growing
    // above 2.5 G and below -2 G.
    val heaveG = heaveAcc / 9.80665f
    // Vertical load variation from heave
    val heaveCompression = (heaveG * 0.06f).coerceIn(-0.12f, 0.15f)

    // Pitch/roll load transfer scaling
    val pitchScale = 0.27f
    val rollScale = 0.27f

    // Normalize and clamp lateral/longitudinal G values before scaling
    val normalizedPitch = (longitudinalAcc / 2.2f).coerceIn(-1.2f, 1.2f)
    // A 2.2 G input gives 1.0, and the ±1.2 clamp caps the transfer at 1.2 × 0.27 = ±0.324.
    val normalizedRoll = (lateralAcc / 2.2f).coerceIn(-1.2f, 1.2f)

    val pitchTransfer = normalizedPitch * pitchScale
    val rollTransfer = normalizedRoll * rollScale

    // Speed-based aerodynamic load
    val speedTerm = (speedKmh / 280f).coerceIn(0f, 1.1f)
    // 280 km/h gives 0.08 of aero load. The 1.1 cap holds it at about 0.097 from 308 km/h up.
    val aeroLoad = speedTerm * speedTerm * 0.08f + heaveCompression

    // Calculate suspension deltas: positive delta = compressed = more load
    // Use baseline tracker if available, otherwise fall back to measured average

    val susRangeMeters = 0.045f
    // A 0.01 m height change gives 0.01 / 0.045 ≈ 0.22, then × 0.35 ≈ 0.078. The ±0.45 clamp is
    // reached at about 0.02 m, so a wheel can gain or lose at most about 0.158.
    val susScale = 0.35f
    val susLimit = 0.45f

    // Calculate suspension deltas (positive = compressed = more load)
    var deltaFL = 0f
    var deltaFR = 0f
    var deltaRL = 0f
    var deltaRR = 0f

    val susFL = data.suspensionFL
    val susFR = data.suspensionFR
    val susRL = data.suspensionRL
    val susRR = data.suspensionRR

    // Handle potential missing suspension data
    val hasValidSuspensionData = susFL > 0.001f && susFR > 0.001f &&
            susRL > 0.001f && susRR > 0.001f &&
            !susFL.isNaN() && !susFR.isNaN() && !susRL.isNaN() && !susRR.isNaN()

    // Without an initialized tracker, each wheel is compared with its own axle average. The two
    // deltas on an axle then cancel, which shows only side-to-side difference.
    if (hasValidSuspensionData) {
        val measuredFront = (susFL + susFR) * 0.5f
        val measuredRear = (susRL + susRR) * 0.5f

        // Inverted delta: baseline - current (shorter height = compressed = positive delta = more load)
        // If currentFL < baselineFL, delta is positive (compressed)
        // If currentFL > baselineFL, delta is negative (extended)
        // Use per-wheel baseline if available, otherwise use axle average
        val baseFL = if (baselineTracker != null && baselineTracker.isInitialized())
            baselineTracker.getBaselineFL() else measuredFront
        val baseFR = if (baselineTracker != null && baselineTracker.isInitialized())
            baselineTracker.getBaselineFR() else measuredFront
        val baseRL = if (baselineTracker != null && baselineTracker.isInitialized())
            baselineTracker.getBaselineRL() else measuredRear
        val baseRR = if (baselineTracker != null && baselineTracker.isInitialized())
            baselineTracker.getBaselineRR() else measuredRear

        deltaFL = ((baseFL - susFL) / susRangeMeters).coerceIn(-susLimit, susLimit) * susScale
        deltaFR = ((baseFR - susFR) / susRangeMeters).coerceIn(-susLimit, susLimit) * susScale
        deltaRL = ((baseRL - susRL) / susRangeMeters).coerceIn(-susLimit, susLimit) * susScale
        deltaRR = ((baseRR - susRR) / susRangeMeters).coerceIn(-susLimit, susLimit) * susScale
    }

    // Calculate final loads: static + dynamics + suspension
    var flLoad = (STATIC_SUSPENSION_LOAD + pitchTransfer - rollTransfer + aeroLoad + deltaFL).coerceIn(0.05f, 1.0f)
    // Front wheels gain with positive pitch transfer and right wheels with positive roll. The 0.05
    // floor keeps every bar visibly filled.
    var frLoad = (STATIC_SUSPENSION_LOAD + pitchTransfer + rollTransfer + aeroLoad + deltaFR).coerceIn(0.05f, 1.0f)
    var rlLoad = (STATIC_SUSPENSION_LOAD - pitchTransfer - rollTransfer + aeroLoad + deltaRL).coerceIn(0.05f, 1.0f)
    var rrLoad = (STATIC_SUSPENSION_LOAD - pitchTransfer + rollTransfer + aeroLoad + deltaRR).coerceIn(0.05f, 1.0f)

    return TireSuspensionLoads(
        rl = rlLoad,
        rr = rrLoad,
        fl = flLoad,
        fr = frLoad
    )
}

/**
 * The 0.45 baseline falls in the green band, so a car at rest reads green.
 */
fun getSuspensionLoadColor(load: Float): Color {
    return when {
        load < 0.35f -> Color(0xFF38BDF8) // sky blue
        load < 0.65f -> Color(0xFF22C55E) // green
        load < 0.84f -> Color(0xFFF59E0B) // amber
        else -> Color(0xFFEF4444) // red
    }
}

@Composable
fun TireSuspensionBar(
    load: Float,
    height: Dp,
    scale: Float,
    modifier: Modifier = Modifier,
    width: Dp = (7.15f * scale).coerceIn(3.9f, 15.6f).dp
) {
    // NaN or infinite loads draw as empty rather than reaching the canvas.
    val clampedLoad = if (load.isNaN() || load.isInfinite()) 0f else load.coerceIn(0f, 1f)
    val baseColor = getSuspensionLoadColor(clampedLoad)

    Canvas(
        modifier = modifier
            .width(width)
            .height(height)
    ) {
        val w = size.width
        val h = size.height
        val cornerR = (w * 0.45f).coerceAtLeast(1.dp.toPx())
        val strokeW = (0.8f * scale).coerceAtLeast(0.6f).dp.toPx()

        // Background track
        drawRoundRect(
            color = Color(0xFF0F172A).copy(alpha = 0.78f),
            topLeft = Offset(0f, 0f),
            size = Size(w, h),
            cornerRadius = CornerRadius(cornerR, cornerR)
        )

        // Filled load (bottom anchored)
        if (clampedLoad > 0.01f) {
            // The 2 px minimum keeps a small nonzero load visible. Loads at or below 0.01 draw no
            // fill.
            val fillHeight = (h * clampedLoad).coerceIn(2f, h)
            drawRoundRect(
                color = baseColor,
                topLeft = Offset(0f, h - fillHeight),
                size = Size(w, fillHeight),
                cornerRadius = CornerRadius(cornerR, cornerR)
            )
        }

        // Thin neutral marker (baseline anchor visual)
        val midY = h * 0.55f
        // The marker sits 0.55 of the height from the top, which is 0.45 from the bottom. A fill
        // at the static 0.45 load reaches it exactly.
        drawLine(
            color = Color.White.copy(alpha = 0.65f),
            start = Offset(0f, midY),
            end = Offset(w, midY),
            strokeWidth = (1f * scale).coerceAtLeast(0.8f).dp.toPx()
        )

        // Border
        drawRoundRect(
            color = Color.White.copy(alpha = 0.28f),
            topLeft = Offset(0f, 0f),
            size = Size(w, h),
            cornerRadius = CornerRadius(cornerR, cornerR),
            style = Stroke(width = strokeW)
        )
    }
}

@Composable
fun rememberAnimatedSuspensionLoads(data: GTData?): TireSuspensionLoads {
    var lastData by remember { mutableStateOf(data) }
    var lastUpdateTime by remember { mutableStateOf(0L) }
    val baselineTracker = remember { SuspensionBaselineTracker() }

    // Moderate update throttling: balance responsiveness with smoothness
    val currentTime = getCurrentTimeMillis()
    val timeSinceLastUpdate = currentTime - lastUpdateTime
    val updateIntervalMs = 100L // 10Hz

    // Since lastUpdateTime starts at 0, the first call always takes the data. Null data goes
    // through at once so the bars clear without waiting. Other data is only taken on a
    // recomposition at least 100 ms after the last one.
    if (timeSinceLastUpdate >= updateIntervalMs || data == null) {
        lastData = data
        lastUpdateTime = currentTime
    }

    // Baseline tracker supplies per-wheel reference heights for the suspension deltas
    val loads = calculateTireSuspensionLoads(lastData, baselineTracker)

    // Moderate animation for smooth but responsive visual updates
    val animationSpec = tween<Float>(durationMillis = 100)

    // A 100 ms tween matches the update interval, so each new target is reached about when the
    // next one can arrive.
    val animatedRl by animateFloatAsState(
        targetValue = loads.rl,
        animationSpec = animationSpec
    )
    val animatedRr by animateFloatAsState(
        targetValue = loads.rr,
        animationSpec = animationSpec
    )
    val animatedFl by animateFloatAsState(
        targetValue = loads.fl,
        animationSpec = animationSpec
    )
    val animatedFr by animateFloatAsState(
        targetValue = loads.fr,
        animationSpec = animationSpec
    )

    return TireSuspensionLoads(
        rl = animatedRl,
        rr = animatedRr,
        fl = animatedFl,
        fr = animatedFr
    )
}
