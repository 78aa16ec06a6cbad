/*
 * Grades and draws one braking zone of a lap. The top-level helpers score how smoothly brake
 * pressure is released after its peak, cut a matching brake curve out of a reference lap, map a
 * position to a 1-based turn number, resample curves, and compare lap time or minimum speed
 * against a distance-ordered reference trace. In live mode, TrailBrakingView feeds each new packet
 * to a remembered BrakeZoneAnalyzer and bumps a tick so the view recomposes. In replay mode it
 * rebuilds a summary by running the frames up to the chosen index through a fresh analyzer. The
 * result is drawn on one canvas where every curve is scaled 0–100, with a header above and a stats
 * row below.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Number of samples that extractReferenceCornerBrakeCurve resamples every reference brake zone to.
 */
const val SHARK_FIN_POINTS = 32

/**
 * Returns 0 when the curve is too short or its peak is under 15, and returns 35 when fewer than
 * four samples follow the peak. Otherwise it starts from 100 and subtracts penalties for a late
 * peak, for pressure rising again during release, and for a release that collapses. The result is
 * clamped to 10..100, so any graded curve stays distinct from the rejected value 0.
 */
fun calculateBrakeBleedSmoothness(rawBrakeCurve: FloatArray): Int {
    if (rawBrakeCurve.size < 8) return 0
    // maxByOrNull keeps the first index on ties, and the size check above means the fallback 0 is
    // never used.
    val peakIdx = rawBrakeCurve.indices.maxByOrNull { rawBrakeCurve[it] } ?: 0
    // The floor of 1 keeps the later divisions by peakVal finite.
    val peakVal = rawBrakeCurve[peakIdx].coerceAtLeast(1f)
    if (peakVal < 15f) return 0
    // Gives the peak position as a fraction of the curve: 0 at the first sample, 1 at the last.
    val peakTimingRatio = peakIdx.toFloat() / (rawBrakeCurve.size - 1)
    // Peaks past 40% cost 75 points per unit of ratio, so a peak at ratio 0.6 loses 15 points.
    val latePeakPenalty = if (peakTimingRatio > 0.4f) (peakTimingRatio - 0.4f) * 75f else 0f
    // Counts the samples after the peak, which is the denominator for the tail average.
    val releaseSpan = (rawBrakeCurve.lastIndex - peakIdx).coerceAtLeast(1)
    if (releaseSpan < 4) return 35
    var restabPenalty = 0f
    var maxSingleDrop = 0f
    var tailArea = 0f
    // A step up of more than 1.8 counts as re-application and costs 1.4 times its size. Smaller
    // rises are ignored, and any fall updates the largest single drop.
    for (i in (peakIdx + 1)..rawBrakeCurve.lastIndex) {
        val prev = rawBrakeCurve[i - 1]
        val curr = rawBrakeCurve[i]
        val diff = curr - prev
        if (diff > 1.8f) restabPenalty += diff * 1.4f else if (-diff > maxSingleDrop) maxSingleDrop = -diff
        // Adds up each release sample as a fraction of the peak, so a tail that holds pressure
        // builds a larger area.
        tailArea += curr / peakVal
    }
    val normalizedTailAvg = tailArea / releaseSpan
    // Only one cliff penalty applies, and a thin tail is checked first. A tail average of 0.10
    // costs (0.16−0.10)×180 = 10.8. A single 60-point drop from a peak of 100 costs (0.60−0.42)×85
    // = 15.3.
    val cliffPenalty = when {
        normalizedTailAvg < 0.16f -> (0.16f - normalizedTailAvg) * 180f
        maxSingleDrop > peakVal * 0.42f -> (maxSingleDrop / peakVal - 0.42f) * 85f
        else -> 0f
    }
    val rawScore = 100f - latePeakPenalty - restabPenalty - cliffPenalty
    return rawScore.roundToInt().coerceIn(10, 100)
}

/**
 * Finds the reference packet nearest the entry point, which must be within 65 units. It then looks
 * from 45 packets before it to 180 after it for the first run of brake ≥10, allowing gaps of up to
 * 8 packets. The run must have at least 9 packets and a peak of at least 18, and it comes back as
 * a SHARK_FIN_POINTS-long curve.
 */
fun extractReferenceCornerBrakeCurve(
    entryX: Float,
    entryZ: Float,
    referenceLapPackets: List<GTData>
): FloatArray? {
    if (referenceLapPackets.size < 30 || !entryX.isFinite() || !entryZ.isFinite()) return null
    // A position of exactly (0, 0) is treated as having no entry point.
    if (entryX == 0f && entryZ == 0f) return null
    var bestIdx = -1
    var bestDistSq = Float.MAX_VALUE
    // Checking every second packet halves the search, so the match can be one packet away from the
    // true nearest.
    for (i in referenceLapPackets.indices step 2) {
        val p = referenceLapPackets[i]
        val dx = p.positionX - entryX
        val dz = p.positionZ - entryZ
        val dSq = dx * dx + dz * dz
        if (dSq < bestDistSq) {
            bestDistSq = dSq
            bestIdx = i
        }
    }
    // Compares squared distances so no square root is needed.
    if (bestIdx < 0 || bestDistSq > 65f * 65f) return null
    val searchStart = (bestIdx - 45).coerceAtLeast(0)
    val searchEnd = (bestIdx + 180).coerceAtMost(referenceLapPackets.lastIndex)
    var zoneStart = -1
    var zoneEnd = -1
    var peakRefBrake = 0f
    // Extends the zone through short gaps below 10. Once more than 8 packets pass since the last
    // braking packet, the scan stops at the first run. Gap packets that lie inside the run stay in
    // the curve with their low values.
    for (i in searchStart..searchEnd) {
        val b = referenceLapPackets[i].brake
        if (b >= 10f) {
            if (zoneStart < 0) zoneStart = i
            zoneEnd = i
            if (b > peakRefBrake) peakRefBrake = b
        } else if (zoneStart >= 0 && i - zoneEnd > 8) break
    }
    // zoneEnd − zoneStart < 8 means the run spans fewer than 9 packets.
    if (zoneStart < 0 || zoneEnd - zoneStart < 8) return null
    if (peakRefBrake < 18f) return null
    // Clamps each brake value to 0..100 before interpolating it onto SHARK_FIN_POINTS samples.
    return resampleCurve(
        FloatArray(zoneEnd - zoneStart + 1) { referenceLapPackets[zoneStart + it].brake.coerceIn(0f, 100f) },
        zoneEnd - zoneStart + 1,
        SHARK_FIN_POINTS
    )
}

/**
 * Returns the 1-based position of the nearest corner within 95 units, or null. If the closest
 * corner is at list index 2 and 40 units away, the result is 3. Ties keep the earlier corner.
 */
fun matchNearestTurnNumber(
    midX: Float,
    midZ: Float,
    referenceCorners: List<CornerApex>
): Int? {
    if (referenceCorners.isEmpty() || !midX.isFinite() || !midZ.isFinite()) return null
    var bestTurnIdx = -1
    var bestDist = Float.MAX_VALUE
    referenceCorners.forEachIndexed { idx, c ->
        val d = sqrt(((c.x - midX) * (c.x - midX) + (c.z - midZ) * (c.z - midZ)).toDouble()).toFloat()
        if (d < bestDist) {
            bestDist = d
            bestTurnIdx = idx
        }
    }
    return if (bestTurnIdx >= 0 && bestDist <= 95f) bestTurnIdx + 1 else null
}

/**
 * Linearly interpolates the first count values of src onto targetLen evenly spaced points, so
 * count must not exceed src.size. For example, [0, 50, 100] resampled to 5 points gives 0, 25, 50,
 * 75, 100. A count of 0 yields all zeros, a count of 1 yields a constant array, and a targetLen of
 * 1 yields src[0].
 */
fun resampleCurve(src: FloatArray, count: Int, targetLen: Int): FloatArray {
    if (count <= 0) return FloatArray(targetLen)
    if (count == 1) return FloatArray(targetLen) { src[0] }
    val out = FloatArray(targetLen)
    val maxIdx = count - 1
    for (i in 0 until targetLen) {
        val pos = i.toFloat() / (targetLen - 1).coerceAtLeast(1) * maxIdx
        val i0 = pos.toInt().coerceIn(0, maxIdx)
        // At the final position i1 equals i0 and frac is 0, so the read never goes past maxIdx.
        val i1 = (i0 + 1).coerceIn(0, maxIdx)
        val frac = pos - i0
        out[i] = src[i0] + (src[i1] - src[i0]) * frac
    }
    return out
}

/**
 * Returns the current lap time minus the reference time at the same distance, so a negative result
 * means ahead. The trace must be sorted by ascending distance for the binary search. It returns
 * null for fewer than 8 points, for distances of 5 m or less or beyond the trace end, and for a
 * non-positive lap time.
 */
fun lookupDistanceDeltaMs(
    distanceMeters: Float,
    currentLapTimeMs: Int,
    referenceTrace: List<LapDistancePoint>
): Double? {
    if (referenceTrace.size < 8 || distanceMeters <= 5f || currentLapTimeMs <= 0) return null
    val maxDist = referenceTrace.last().distanceMeters
    if (distanceMeters > maxDist) return null
    var lo = 0
    var hi = referenceTrace.lastIndex
    // Lower-bound search that finds the first point whose distance is at least the target.
    while (lo < hi) {
        val mid = (lo + hi) ushr 1
        if (referenceTrace[mid].distanceMeters < distanceMeters) lo = mid + 1 else hi = mid
    }
    // The floor of 1 guarantees a previous point. A target before the first point clamps ratio to
    // 0 and takes that point's time.
    val idx = lo.coerceIn(1, referenceTrace.lastIndex)
    val p0 = referenceTrace[idx - 1]
    val p1 = referenceTrace[idx]
    // The minimum span prevents division by zero when two points share a distance.
    val span = (p1.distanceMeters - p0.distanceMeters).coerceAtLeast(0.01f)
    val ratio = ((distanceMeters - p0.distanceMeters) / span).coerceIn(0f, 1f)
    // With points (100 m, 8000 ms) and (110 m, 8200 ms), 105 m interpolates to 8100 ms, so a
    // current time of 8050 returns −50.
    val refTimeMs = p0.lapTimeMs + (p1.lapTimeMs - p0.lapTimeMs).toDouble() * ratio
    return currentLapTimeMs - refTimeMs
}

/**
 * Scans every point, so no ordering is needed, and returns the lowest speed inside the inclusive
 * distance window. The window must be longer than 10 m, speeds of 5 or below are skipped, and null
 * means no point qualified.
 */
fun lookupMinReferenceSpeed(
    startDistM: Float,
    endDistM: Float,
    referenceTrace: List<LapDistancePoint>
): Float? {
    if (referenceTrace.size < 8 || endDistM <= startDistM + 10f) return null
    var minSpd = Float.MAX_VALUE
    var found = false
    referenceTrace.forEach { pt ->
        if (pt.distanceMeters in startDistM..endDistM && pt.speed > 5f) {
            if (pt.speed < minSpd) minSpd = pt.speed
            found = true
        }
    }
    return if (found) minSpd else null
}

/**
 * Rules are tried in order and the first match wins. For example, smoothness 85, overlap 45 and a
 * 300 ms coast still give the coast message with NEEDS_WORK, because coast is checked before the
 * excellent case.
 */
internal fun buildBrakeZoneDiagnosis(
    smoothnessScore: Int,
    trailPct: Int,
    coastMs: Int,
    avgAbsCut: Int
): Pair<String, CoachQuality> {
    return when {
        avgAbsCut >= 14 -> "ABS over-brake (-$avgAbsCut%)" to CoachQuality.NEEDS_WORK
        coastMs >= 280 -> "Coast gap ${coastMs}ms -> trail deeper" to CoachQuality.NEEDS_WORK
        smoothnessScore >= 78 && trailPct >= 40 -> "Textbook shark-fin bleed!" to CoachQuality.EXCELLENT
        smoothnessScore < 58 -> "Abrupt release -> bleed smoother" to CoachQuality.NEEDS_WORK
        trailPct < 25 -> "Low steer overlap ($trailPct%)" to CoachQuality.GOOD
        else -> "Progressive trail ($smoothnessScore%)" to CoachQuality.GOOD
    }
}

/**
 * Replays the window ending at upToIndex through a new analyzer and returns its latest summary.
 * Only referenceLapPackets is passed as reference data.
 */
fun analyzeReplayBrakeZone(
    lapDataList: List<GTData>,
    upToIndex: Int,
    referenceLapPackets: List<GTData> = emptyList()
): BrakeZoneSummary? {
    if (lapDataList.isEmpty()) return null
    val analyzer = BrakeZoneAnalyzer()
    // Out-of-range indices are clamped, so a negative index replays just the first frame.
    val endIdx = upToIndex.coerceIn(0, lapDataList.lastIndex)
    // Holds at most 600 earlier frames, which makes 601 frames in total.
    val startIdx = (endIdx - 600).coerceAtLeast(0)
    var distM = 0f
    // Distance counts from the window start, not the lap start. At 180 km/h each frame adds 50/60
    // ≈ 0.83 m.
    for (i in startIdx..endIdx) {
        val frame = lapDataList[i]
        // Integrate km/h over one 60 Hz frame to get metres travelled
        distM += frame.carSpeed.coerceAtLeast(0f) / 3.6f * (1f / 60f)
        // Lap time is the frame index times 16 ms, measured from the lap start.
        analyzer.onFrame(
            data = frame,
            lapDistanceMeters = distM,
            currentLapTimeMs = i * 16,
            isTimeTrialMode = true,
            referenceLapPackets = referenceLapPackets
        )
    }
    return analyzer.latestSummary
}

/**
 * Passes every argument unchanged to TrailBrakingView inside a dashboard card titled "Brake Zone
 * Analyzer".
 */
@Composable
fun TrailBrakingCard(
    data: GTData?,
    modifier: Modifier = Modifier,
    measurementSystem: MeasurementSystem = MeasurementSystem.METRIC,
    lapDistanceMeters: Float = 0f,
    currentLapTimeMs: Int = 0,
    isTimeTrialMode: Boolean = false,
    referenceTrace: List<LapDistancePoint> = emptyList(),
    referenceLapPackets: List<GTData> = emptyList(),
    referenceCorners: List<CornerApex> = emptyList(),
    replayLapData: List<GTData> = emptyList(),
    replayFrameIndex: Int = -1
) {
    DashboardCard(
        modifier = modifier,
        title = "Brake Zone Analyzer"
    ) {
        TrailBrakingView(
            data = data,
            modifier = Modifier.fillMaxSize(),
            measurementSystem = measurementSystem,
            lapDistanceMeters = lapDistanceMeters,
            currentLapTimeMs = currentLapTimeMs,
            isTimeTrialMode = isTimeTrialMode,
            referenceTrace = referenceTrace,
            referenceLapPackets = referenceLapPackets,
            referenceCorners = referenceCorners,
            replayLapData = replayLapData,
            replayFrameIndex = replayFrameIndex
        )
    }
}

/**
 * Keeps one analyzer across recompositions for live packets, and caches replay summaries
 * separately. It also picks which curves to draw depending on whether a live preview exists.
 */
@Composable
fun TrailBrakingView(
    data: GTData?,
    modifier: Modifier = Modifier,
    measurementSystem: MeasurementSystem = MeasurementSystem.METRIC,
    lapDistanceMeters: Float = 0f,
    currentLapTimeMs: Int = 0,
    isTimeTrialMode: Boolean = false,
    referenceTrace: List<LapDistancePoint> = emptyList(),
    referenceLapPackets: List<GTData> = emptyList(),
    referenceCorners: List<CornerApex> = emptyList(),
    replayLapData: List<GTData> = emptyList(),
    replayFrameIndex: Int = -1
) {
    // Remembered so live brake-zone state builds up across packets instead of resetting on each
    // recomposition.
    val analyzer = remember { BrakeZoneAnalyzer() }
    var updateTick by remember { mutableStateOf(0) }
    // Replay needs both a non-empty frame list and a non-negative index, so the default −1 means
    // live.
    val isReplayMode = replayLapData.isNotEmpty() && replayFrameIndex >= 0
    // Runs once per new packageId or mode change, so a repeated packet id is never fed twice.
    // Values such as distance and lap time are read as they are at launch. During replay the live
    // analyzer is left untouched.
    LaunchedEffect(data?.packageId, isReplayMode) {
        if (!isReplayMode && data != null) {
            analyzer.onFrame(
                data = data,
                lapDistanceMeters = lapDistanceMeters,
                currentLapTimeMs = currentLapTimeMs,
                isTimeTrialMode = isTimeTrialMode,
                referenceTrace = referenceTrace,
                referenceLapPackets = referenceLapPackets,
                referenceCorners = referenceCorners
            )
            // Changing this state is what triggers the next recomposition, because the analyzer
            // itself is not observable.
            updateTick++
        }
    }
    // Read the tick so the view recomposes after each analyzed frame
    updateTick
    val summary = if (isReplayMode) {
        // Keying on index/6 limits the replay of up to 601 frames to once per six frames. Indices
        // 0–5, for example, share one summary.
        remember(replayLapData, replayFrameIndex / 6, referenceLapPackets) {
            analyzeReplayBrakeZone(replayLapData, replayFrameIndex, referenceLapPackets)
        }
    } else {
        analyzer.latestSummary
    }
    // Only live mode asks for a preview, and when one exists the header shows LIVE BRAKING.
    val livePreview = if (!isReplayMode) analyzer.liveRawPreview() else null

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        // Compact layout shrinks fonts and spacing and drops the coast stat.
        val compact = maxHeight < 135.dp || maxWidth < 210.dp
        // With neither a summary nor a preview there is nothing to plot, so a placeholder is shown
        // and the rest is skipped.
        if (summary == null && livePreview == null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "AWAITING HEAVY BRAKE ZONE",
                    color = Color(0xFF64748B),
                    fontSize = if (compact) 9.sp else 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
            return@BoxWithConstraints
        }
        // A missing summary, as with a preview only, falls back to the blue default.
        val qualityColor = when (summary?.executionQuality) {
            CoachQuality.EXCELLENT -> Color(0xFF22C55E)
            CoachQuality.NEEDS_WORK -> Color(0xFFF59E0B)
            else -> Color(0xFF38BDF8)
        }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The preview label takes priority, then the summary's zone label, then a
                    // generic one.
                    Text(
                        text = when {
                            livePreview != null -> "LIVE BRAKING"
                            summary != null -> summary.zoneLabel ?: "BRAKE ZONE"
                            else -> "BRAKE ZONE"
                        },
                        color = if (livePreview != null) Color(0xFFEF4444) else Color(0xFFCBD5E1),
                        fontSize = if (compact) 8.sp else 9.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = FontFamily.Monospace
                    )
                    if (summary != null) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(qualityColor.copy(alpha = 0.16f))
                                .border(
                                    width = 1.dp,
                                    color = qualityColor.copy(alpha = 0.48f),
                                    shape = RoundedCornerShape(4.dp)
                                )
                                .padding(horizontal = 4.dp, vertical = 1.dp)
                        ) {
                            Text(
                                text = "SMOOTH ${summary.bleedSmoothnessScore}%",
                                color = qualityColor,
                                fontSize = if (compact) 8.sp else 9.sp,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                }
                // maxLines = 1 keeps a long callout from pushing the header taller.
                Text(
                    text = summary?.coachCallout ?: "Sampling curve...",
                    color = qualityColor,
                    fontSize = if (compact) 8.sp else 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1
                )
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF0F172A).copy(alpha = 0.75f))
                    .border(
                        width = 1.dp,
                        color = Color(0xFF1E293B),
                        shape = RoundedCornerShape(6.dp)
                    )
                    .padding(horizontal = 5.dp, vertical = 4.dp)
            ) {
                // While a preview is shown, the reference, steering and effective curves are
                // hidden, so the raw preview is drawn over the ideal outline.
                val refCurve = if (livePreview != null) null else summary?.referenceBrakeCurve
                val steerCurve = if (livePreview != null) null else summary?.steeringOverlapCurve
                val rawCurve = livePreview ?: summary?.rawBrakeCurve ?: FloatArray(0)
                val effCurve = if (livePreview != null) null else summary?.effectiveBrakeCurve
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    // Brake values map 100 to y = 2 and 0 to the bottom edge, so with h = 102 a
                    // value of 50 lands at y = 52. The result is clamped to 1..h.
                    when {
                        refCurve != null && refCurve.size >= 2 -> {
                            val refPath = Path()
                            refCurve.indices.forEach { i ->
                                val x = i.toFloat() / (refCurve.size - 1) * w
                                val y = (h - refCurve[i].coerceIn(0f, 100f) / 100f * (h - 2f))
                                    .coerceIn(1f, h)
                                if (i == 0) refPath.moveTo(x, y) else refPath.lineTo(x, y)
                            }
                            drawPath(
                                path = refPath,
                                color = Color(0xFF38BDF8).copy(alpha = 0.85f),
                                style = Stroke(
                                    width = 1.6.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 5f))
                                )
                            )
                        }
                        else -> {
                            // Idealised shark-fin shape when no reference curve is available
                            val idealPath = Path()
                            // The ideal fin rises to 92% height at 10% width, eases to 58% at 45%,
                            // then falls almost to the floor.
                            idealPath.moveTo(0f, h)
                            idealPath.lineTo(w * 0.10f, h * 0.08f)
                            idealPath.lineTo(w * 0.45f, h * 0.42f)
                            idealPath.lineTo(w, h * 0.96f)
                            drawPath(
                                path = idealPath,
                                color = Color(0xFF475569).copy(alpha = 0.45f),
                                style = Stroke(
                                    width = 1.2.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f))
                                )
                            )
                        }
                    }
                    if (steerCurve != null && steerCurve.size >= 2) {
                        val stPath = Path()
                        steerCurve.indices.forEach { i ->
                            val x = i.toFloat() / (steerCurve.size - 1) * w
                            // Steering is scaled to at most 65% of the height, so it sits below
                            // full brake pressure.
                            val y = (h - steerCurve[i].coerceIn(0f, 100f) / 100f * (h * 0.65f))
                                .coerceIn(1f, h)
                            if (i == 0) stPath.moveTo(x, y) else stPath.lineTo(x, y)
                        }
                        drawPath(
                            path = stPath,
                            color = Color(0xFF22C55E).copy(alpha = 0.65f),
                            style = Stroke(width = 1.3.dp.toPx())
                        )
                    }
                    // The fill path starts and ends on the bottom edge so that closing it shades
                    // the area under the brake trace.
                    if (rawCurve.size >= 2) {
                        val fillPath = Path()
                        val strokePath = Path()
                        rawCurve.indices.forEach { i ->
                            val x = i.toFloat() / (rawCurve.size - 1) * w
                            val y = (h - rawCurve[i].coerceIn(0f, 100f) / 100f * (h - 2f))
                                .coerceIn(1f, h)
                            if (i == 0) {
                                fillPath.moveTo(x, h)
                                fillPath.lineTo(x, y)
                                strokePath.moveTo(x, y)
                            } else {
                                fillPath.lineTo(x, y)
                                strokePath.lineTo(x, y)
                            }
                        }
                        fillPath.lineTo(w, h)
                        fillPath.close()
                        drawPath(
                            path = fillPath,
                            color = Color(0xFFEF4444).copy(alpha = 0.2f)
                        )
                        drawPath(
                            path = strokePath,
                            color = Color(0xFFEF4444),
                            style = Stroke(width = 2.dp.toPx())
                        )
                    }
                    // The effective curve is drawn only when the summary reports a non-zero ABS
                    // cut.
                    if (effCurve != null && effCurve.size >= 2 && (summary?.avgAbsCutPercent ?: 0) > 0) {
                        val effPath = Path()
                        effCurve.indices.forEach { i ->
                            val x = i.toFloat() / (effCurve.size - 1) * w
                            val y = (h - effCurve[i].coerceIn(0f, 100f) / 100f * (h - 2f))
                                .coerceIn(1f, h)
                            if (i == 0) effPath.moveTo(x, y) else effPath.lineTo(x, y)
                        }
                        drawPath(
                            path = effPath,
                            color = Color(0xFFF59E0B),
                            style = Stroke(width = 1.5.dp.toPx())
                        )
                    }
                }
            }
            if (summary != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Formats two decimals with integer math: 1.234 G becomes 123, which shows as
                    // "1.23".
                    Text(
                        text = "DECEL ${(summary.peakDecelG * 100f).roundToInt() / 100}.${((summary.peakDecelG * 100f).roundToInt() % 100).toString().padStart(2, '0')}G",
                        color = Color(0xFF38BDF8),
                        fontSize = if (compact) 8.sp else 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "OVERLAP ${summary.trailOverlapPercent}%",
                        color = Color(0xFF22C55E),
                        fontSize = if (compact) 8.sp else 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    // Turns amber from a 12% cut, while the diagnosis flags ABS over-braking only
                    // from 14%.
                    Text(
                        text = "ABS -${summary.avgAbsCutPercent}%",
                        color = if (summary.avgAbsCutPercent >= 12) Color(0xFFF59E0B) else Color(0xFF94A3B8),
                        fontSize = if (compact) 8.sp else 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    // Hidden in compact layout to leave room for the other three stats. It turns
                    // amber from 260 ms, below the 280 ms that buildBrakeZoneDiagnosis uses.
                    if (!compact) {
                        Text(
                            text = "COAST ${summary.coastTimeMs}ms",
                            color = if (summary.coastTimeMs >= 260) Color(0xFFF59E0B) else Color(0xFFCBD5E1),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
    }
}
