/*
 * Computes how far a driver's braking point sits from a reference lap's braking point, and draws a
 * coaching card for the most recently finished corner. LastCornerCoachCard puts
 * LastCornerCoachView inside a DashboardCard. In live mode the view feeds a remembered
 * LastCornerCoachTracker once per new packet and reads its latestCorner. In replay mode it replays
 * up to 601 recorded frames into a fresh tracker instead. The chosen corner result is then
 * converted to the selected units and shown as a label, a split delta, a reason, apex speed, a
 * brake-point offset and a one-line footer of top opportunities.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Returns the signed distance in metres along the reference lap from where the reference first
 * brakes to the sample nearest the driver's brake point. The result is positive when the driver
 * braked later and negative when earlier. It returns null when the reference has fewer than 30
 * packets, when the nearest sample is more than 55 m away, or when no sample within 45 of it has
 * brake at or above 12.
 */
internal fun estimateBrakePointOffsetMeters(
    driverBrakeX: Float,
    driverBrakeZ: Float,
    referenceLapPackets: List<GTData>,
): Float? {
    // A driver brake position of exactly (0, 0) is rejected outright rather than matched against
    // the lap.
    if (referenceLapPackets.size < 30 || (driverBrakeX == 0f && driverBrakeZ == 0f)) return null

    // 1. Find the reference index closest to where the driver tapped the brake
    var closestIdx = -1
    var bestDistSq = Float.MAX_VALUE
    // Only every second packet (0, 2, 4, …) is checked, which halves the search, so the match can
    // be one sample away from the true nearest point.
    for (idx in referenceLapPackets.indices step 2) {
        val p = referenceLapPackets[idx]
        val dx = p.positionX - driverBrakeX
        val dz = p.positionZ - driverBrakeZ
        val dSq = dx * dx + dz * dz
        if (dSq < bestDistSq) {
            bestDistSq = dSq
            closestIdx = idx
        }
    }
    // 3025 is 55 squared, so squared distances are compared without taking a square root.
    if (closestIdx < 0 || bestDistSq > 3025f) return null // Too far away from reference line (>55m off track)

    // 2. Look backwards/forwards 45 frames to find the exact braking initiation threshold in reference
    val s0 = (closestIdx - 45).coerceAtLeast(0)
    val s1 = (closestIdx + 45).coerceAtMost(referenceLapPackets.lastIndex)
    var refBrakeStartIdx = -1
    // Takes the first sample in ascending order with brake ≥ 12, which can fall before or after
    // closestIdx. If the reference is already braking at s0, s0 itself is taken as the start.
    for (idx in s0..s1) {
        if (referenceLapPackets[idx].brake >= 12f) {
            refBrakeStartIdx = idx
            break
        }
    }
    if (refBrakeStartIdx < 0) return null

    // 3. Calculate cumulative track distance between driver's brake point and reference's brake start
    // Positive means driver braked LATER. Negative means driver braked EARLIER.
    val from = minOf(refBrakeStartIdx, closestIdx)
    val to = maxOf(refBrakeStartIdx, closestIdx)
    var distM = 0f
    // Sums the lengths of segments in the X/Z plane only, ignoring height. Example: closestIdx
    // 100, start 90 and ten 4 m steps give 40 m, positive because the driver's point lies after
    // the reference start.
    for (i in (from + 1)..to) {
        val a = referenceLapPackets[i - 1]
        val b = referenceLapPackets[i]
        distM += sqrt((b.positionX - a.positionX) * (b.positionX - a.positionX) + (b.positionZ - a.positionZ) * (b.positionZ - a.positionZ))
    }
    return if (closestIdx >= refBrakeStartIdx) distM else -distM
}

/**
 * Passes every argument through unchanged to LastCornerCoachView.
 */
@Composable
fun LastCornerCoachCard(
    data: GTData?,
    modifier: Modifier = Modifier,
    measurementSystem: MeasurementSystem? = MeasurementSystem.METRIC,
    lapDistanceMeters: Float = 0f,
    currentLapTimeMs: Int = 0,
    isTimeTrialMode: Boolean = false,
    referenceTrace: List<LapDistancePoint> = emptyList(),
    referenceLapPackets: List<GTData> = emptyList(),
    referenceCorners: List<CornerApex> = emptyList(),
    replayLapData: List<GTData> = emptyList(),
    replayFrameIndex: Int = -1,
) {
    DashboardCard(modifier = modifier, title = "Last Corner Coach") {
        LastCornerCoachView(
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
            replayFrameIndex = replayFrameIndex,
        )
    }
}

@Composable
fun LastCornerCoachView(
    data: GTData?,
    modifier: Modifier = Modifier,
    measurementSystem: MeasurementSystem? = MeasurementSystem.METRIC,
    lapDistanceMeters: Float = 0f,
    currentLapTimeMs: Int = 0,
    isTimeTrialMode: Boolean = false,
    referenceTrace: List<LapDistancePoint> = emptyList(),
    referenceLapPackets: List<GTData> = emptyList(),
    referenceCorners: List<CornerApex> = emptyList(),
    replayLapData: List<GTData> = emptyList(),
    replayFrameIndex: Int = -1,
) {
    // The live tracker survives recomposition and keeps its state from frame to frame; only the
    // live branch feeds it.
    val tracker = remember { LastCornerCoachTracker() }
    var tick by remember { mutableStateOf(0) }

    val isReplay = replayLapData.isNotEmpty() && replayFrameIndex >= 0

    // Keyed on the packet id, so each distinct packageId is fed once. The other arguments are read
    // when the effect launches but do not restart it on their own. A null packet feeds nothing.
    LaunchedEffect(data?.packageId, isReplay) {
        if (!isReplay && data != null) {
            tracker.onFrame(
                data = data,
                lapDistanceMeters = lapDistanceMeters,
                currentLapTimeMs = currentLapTimeMs,
                isTimeTrialMode = isTimeTrialMode,
                referenceTrace = referenceTrace,
                referenceLapPackets = referenceLapPackets,
                referenceCorners = referenceCorners,
            )
            // Changing this state invalidates the composition so the tracker's new result is read.
            tick++
        }
    }

    // Read tick so the view recomposes after each tracked frame
    tick

    val corner: CornerOpportunitySplit? =
        if (isReplay) {
            // Integer division by 8 makes frames 16–23 all fall in bucket 2, so the replay is
            // rebuilt at most once per eight frames. The result reflects the first index seen in
            // each bucket.
            val frameBucket = replayFrameIndex / 8
            remember(replayLapData, frameBucket) {
                val replayTracker = LastCornerCoachTracker()
                // Clamping keeps endIdx valid when replayFrameIndex runs past the recorded frames.
                val endIdx = replayFrameIndex.coerceIn(0, replayLapData.lastIndex)
                // The window holds at most 601 frames, which is about 10 s at the assumed 60
                // frames per second.
                val startIdx = (endIdx - 600).coerceAtLeast(0)
                // Distance is rebuilt from speed: carSpeed is treated as km/h, divided by 3.6 to
                // get m/s, and multiplied by 1/60 s. Example: 180 km/h gives 50 m/s, which is
                // about 0.83 m per frame. Negative speeds count as 0.
                var dM = 0f
                for (i in startIdx..endIdx) {
                    val f = replayLapData[i]
                    dM += (f.carSpeed.coerceAtLeast(0f) / 3.6f) * (1f / 60f)
                    // Lap time is taken as i × 16 ms, so 600 frames span 9600 ms. No reference
                    // lists are passed, so the tracker's defaults apply.
                    replayTracker.onFrame(
                        data = f,
                        lapDistanceMeters = dM,
                        currentLapTimeMs = i * 16,
                        isTimeTrialMode = true,
                    )
                }
                // This is null when no corner finishes inside the replayed window.
                replayTracker.latestCorner
            }
        } else {
            tracker.latestCorner
        }

    // A null or non-METRIC system selects mph and feet.
    val isMetric = measurementSystem == MeasurementSystem.METRIC
    val speedScale = if (isMetric) 1f else 0.621371f
    val speedUnit = if (isMetric) "km/h" else "mph"
    val distScale = if (isMetric) 1f else 3.28084f
    val distUnit = if (isMetric) "m" else "ft"

    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        // Below 135 dp of height or 210 dp of width, the card switches to smaller fonts and
        // padding.
        val compact = maxHeight < 135.dp || maxWidth < 210.dp
        
        // With no corner yet, a hint is shown and the rest of the card's lambda is skipped by
        // returning early.
        if (corner == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "EXIT NEXT CORNER FOR SPLIT COACH",
                    color = Color(0xFF64748B),
                    fontSize = if (compact) 9.sp else 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
            return@BoxWithConstraints
        }

        val accent =
            when (corner.quality) {
                CoachQuality.EXCELLENT -> Color(0xFF22C55E)
                CoachQuality.NEEDS_WORK -> Color(0xFFEF4444)
                CoachQuality.GOOD -> Color(0xFF38BDF8)
            }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Top Row: Corner Label and Time Delta Value ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color(0xFF1E293B))
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = corner.turnLabel,
                        color = Color.White,
                        fontSize = if (compact) 11.sp else 13.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                    )
                }

                // The split delta is truncated to hundredths, not rounded: -1234 ms shows as
                // "-1.23s" and 5 ms as "+0.00s". With no split, the rounded apex speed is shown
                // instead.
                val splitText =
                    corner.splitDeltaMs?.let { ms ->
                        val sign = if (ms > 0) "+" else if (ms < 0) "-" else ""
                        val absMs = kotlin.math.abs(ms)
                        "$sign${absMs / 1000}.${(absMs % 1000 / 10).toString().padStart(2, '0')}s"
                    } ?: "${(corner.minApexSpeedKmh * speedScale).roundToInt()} $speedUnit"

                Text(
                    text = splitText,
                    color = accent,
                    fontSize = if (compact) 17.sp else 22.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace,
                )
            }

            // ── Middle Stacked Boxes ──
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF0F172A).copy(alpha = 0.75f))
                        .border(
                            width = 1.dp,
                            color = accent.copy(alpha = 0.35f),
                            shape = RoundedCornerShape(6.dp),
                        )
                        .padding(horizontal = 7.dp, vertical = if (compact) 3.dp else 5.dp),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = corner.primaryReason,
                    color = accent,
                    fontSize = if (compact) 9.sp else 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                )

                val apexDisp = (corner.minApexSpeedKmh * speedScale).roundToInt()
                // Positive deltas get an explicit "+"; negative ones already carry "-"; zero shows
                // as " (0)".
                val apexDeltaTxt = corner.apexSpeedDeltaKmh?.let { d ->
                    val scaled = (d * speedScale).roundToInt()
                    if (scaled > 0) " (+$scaled)" else " ($scaled)"
                } ?: ""
                // The offset is converted to the display unit before rounding: -12.4 m in metric
                // becomes "BRAKE 12m EARLY", and anything rounding to 0 becomes "BRAKE ON MARK". A
                // null offset shows "SOLO PACE".
                val brakeTxt = corner.brakePointOffsetMeters?.let { m ->
                    val d = (m * distScale).roundToInt()
                    if (d > 0) "BRAKE +$d$distUnit LATER" else if (d < 0) "BRAKE ${kotlin.math.abs(d)}$distUnit EARLY" else "BRAKE ON MARK"
                } ?: "SOLO PACE"

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = "APEX $apexDisp$apexDeltaTxt $speedUnit",
                        color = Color(0xFFE2E8F0),
                        fontSize = if (compact) 8.sp else 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                    )
                    Text(
                        text = brakeTxt,
                        color = Color(0xFF94A3B8),
                        fontSize = if (compact) 8.sp else 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }

            // ── Bottom Opportunities Footer ──
            val opps = tracker.getTopOpportunities()
            // Opportunities always come from the live tracker, in replay mode as well. Each pair
            // (turn, lossMs) is formatted like the split, so 1450 ms shows as "+1.45s", and
            // entries are joined with bullets.
            val oppsText = if (opps.isNotEmpty()) {
                "TOP OPPS: " + opps.joinToString("  •  ") { (turn, lossMs) ->
                    "$turn +${lossMs / 1000}.${(lossMs % 1000 / 10).toString().padStart(2, '0')}s"
                }
            } else {
                "TOP OPPS: BUILDING FLYING LAP BASELINE"
            }
            // Amber marks real opportunities and grey marks the placeholder; one line keeps the
            // footer height fixed.
            Text(
                text = oppsText,
                color = if (opps.isNotEmpty()) Color(0xFFF59E0B) else Color(0xFF64748B),
                fontSize = if (compact) 7.sp else 8.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
            )
        }
    }
}
