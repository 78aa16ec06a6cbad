/*
 * Turns lap telemetry into micro-sector data and draws it as a card with a segmented colour bar,
 * an optimal lap time, a potential gain badge and a consistency figure. The pipeline starts with a
 * distance-domain trace, either recorded or rebuilt from packets by integrating speed. That trace
 * is cut into equal-distance splits by interpolating lap time. Per-sector minimums across past
 * laps then form a baseline that live sector times are graded against. Replay mode skips the
 * baseline and grades each split against the replayed lap's own average. Both modes feed one
 * shared layout composable.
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Number of micro-sectors the track is divided into for sector analysis. */
const val MICRO_SECTOR_COUNT = 16

/**
 * Extracts per-micro-sector split durations (in ms) from a distance-based lap trace
 * by interpolating cumulative lap-time at equal distance boundaries.
 */
fun extractMicroSectorSplitsMs(
    trace: List<LapDistancePoint>,
    totalLapTimeMs: Int,
    sectorCount: Int = MICRO_SECTOR_COUNT
): IntArray? {
    // Requires at least MICRO_SECTOR_COUNT points whatever sectorCount is, a lap of at least 10 s
    // and a positive sector count; otherwise there is no result.
    if (trace.size < MICRO_SECTOR_COUNT || totalLapTimeMs < 10_000 || sectorCount <= 0) return null
    val totalDist = trace.last().distanceMeters
    // The trace is assumed ordered by distance, so its last point gives the lap length; NaN,
    // infinite or sub-800 m lengths are rejected.
    if (!totalDist.isFinite() || totalDist < 800f) return null

    // Holds cumulative lap time at each of the sectorCount+1 boundaries; the two ends are pinned
    // to 0 and the full lap time.
    val boundariesMs = IntArray(sectorCount + 1)
    boundariesMs[0] = 0
    boundariesMs[sectorCount] = totalLapTimeMs

    // Starts at 1 so that searchIdx - 1 is always a valid index; because targets only grow, the
    // scan moves forward only and the whole loop touches each point once.
    var searchIdx = 1
    for (s in 1 until sectorCount) {
        // For example, with 16 sectors and a 4000 m trace, boundary 1 falls at 250 m and boundary
        // 8 at 2000 m.
        val targetDist = (s.toFloat() / sectorCount) * totalDist
        // Stops at lastIndex so p1 stays in range; if no point reaches the target, the last
        // segment is used and frac clamps to 1.
        while (searchIdx < trace.lastIndex && trace[searchIdx].distanceMeters < targetDist) {
            searchIdx++
        }
        val p0 = trace[searchIdx - 1]
        val p1 = trace[searchIdx]
        // A floor of 0.01 m keeps duplicate distances from dividing by zero.
        val span = (p1.distanceMeters - p0.distanceMeters).coerceAtLeast(0.01f)
        val frac = ((targetDist - p0.distanceMeters) / span).coerceIn(0f, 1f)
        // Linear interpolation: with p0 at 240 m and 20000 ms, p1 at 260 m and 20400 ms, and a
        // target of 250 m, frac is 0.5 and the boundary is 20200 ms.
        val interpMs = (p0.lapTimeMs + (p1.lapTimeMs - p0.lapTimeMs) * frac).roundToInt()
        // Clamping to the previous boundary and the lap total keeps boundaries non-decreasing, so
        // no split comes out negative.
        boundariesMs[s] = interpMs.coerceIn(boundariesMs[s - 1], totalLapTimeMs)
    }

    // Each split is at least 1 ms, so a sector collapsed by clamping still counts as 1 ms and the
    // sum can exceed the lap total by a few ms.
    return IntArray(sectorCount) { i ->
        (boundariesMs[i + 1] - boundariesMs[i]).coerceAtLeast(1)
    }
}

/**
 * Builds a lightweight distance-domain trace from telemetry packets.
 */
fun buildDistanceTraceFromPackets(packets: List<GTData>, totalLapTimeMs: Int = 0): List<LapDistancePoint> {
    // Fewer than MICRO_SECTOR_COUNT packets give an empty trace, which the splitter would reject
    // anyway.
    if (packets.size < MICRO_SECTOR_COUNT) return emptyList()
    // Without a known lap time, the code assumes 60 packets per second; for example, 3600 packets
    // give 60000 ms, and the Long math avoids overflow.
    val effectiveTotalMs = if (totalLapTimeMs > 0) totalLapTimeMs else {
        ((packets.size * 1000L) / 60L).toInt()
    }
    var distM = 0f
    // Spreads the lap time evenly over the gaps between packets; 60000 ms over 3599 gaps is about
    // 0.01667 s per step.
    val dtSec = effectiveTotalMs / 1000f / (packets.lastIndex.coerceAtLeast(1))
    return packets.mapIndexed { i, p ->
        if (i > 0) {
            // Dividing by 3.6 converts a km/h speed to m/s before multiplying by the step time.
            // Negative speeds count as zero, so distance never decreases. The first packet stays
            // at 0 m.
            distM += (p.carSpeed.coerceAtLeast(0f)) / 3.6f * dtSec
        }
        // Timestamps run linearly from 0 at the first packet to exactly effectiveTotalMs at the
        // last, so the trace end matches the lap total.
        val tMs = ((i.toLong() * effectiveTotalMs) / packets.lastIndex.coerceAtLeast(1)).toInt()
        LapDistancePoint(
            distanceMeters = distM,
            lapTimeMs = tMs,
            speed = p.carSpeed,
            x = p.positionX,
            y = p.positionY,
            z = p.positionZ
        )
    }
}

/**
 * Calculates consistency percentage from lap times: (1.0 - (stdDev(laps) / avg(laps))) * 100.
 */
fun calculateStintConsistencyPercent(cleanLapTimesMs: List<Int>): Float? {
    // A spread needs at least two laps.
    if (cleanLapTimesMs.size < 2) return null
    val mean = cleanLapTimesMs.average()
    // A mean of 1 s or less is treated as unusable data.
    if (mean <= 1_000) return null
    // Population variance, dividing by the lap count rather than count minus one.
    val variance = cleanLapTimesMs.map { (it - mean) * (it - mean) }.average()
    val stdDev = sqrt(variance)
    // For laps of 90000 and 91000 ms, the mean is 90500 and the deviation 500, giving about 99.45
    // %. Very scattered laps clamp at 0.
    return ((1.0 - (stdDev / mean)) * 100.0).toFloat().coerceIn(0f, 100f)
}

/**
 * Computes micro-sector baselines (purple/green splits) from historical laps.
 */
fun computeMicroSectorBaselines(
    pastLaps: List<CompletedLapEntry>,
    currentStintIndex: Int,
    currentTrackId: String?,
    currentCarId: Int,
    isTimeTrialMode: Boolean,
    sectorCount: Int = MICRO_SECTOR_COUNT
): Pair<IntArray?, MicroSectorsSummary> {
    // Eligibility (track, car, mode) is decided by isLapEligibleForStintBest; all later figures
    // use only these laps.
    val eligibleSessionLaps = pastLaps.filter {
        isLapEligibleForStintBest(it, currentTrackId, currentCarId = currentCarId, isTimeTrialMode = isTimeTrialMode)
    }
    val eligibleStintLaps = eligibleSessionLaps.filter { it.stintIndex == currentStintIndex }
    // Consistency uses the current stint when it has at least two eligible laps, and otherwise
    // falls back to every eligible lap in the session.
    val consistencyPool = if (eligibleStintLaps.size >= 2) eligibleStintLaps else eligibleSessionLaps
    val consistencyPct = calculateStintConsistencyPercent(consistencyPool.map { it.lapTimeMillis })

    // Int.MAX_VALUE marks a sector no lap has supplied yet.
    val bestSectors = IntArray(sectorCount) { Int.MAX_VALUE }
    var anySectorsComputed = false
    // Best splits come from all eligible session laps, not just the current stint; laps whose
    // trace cannot be split are skipped.
    for (lap in eligibleSessionLaps) {
        val splits = extractMicroSectorSplitsMs(lap.lapTrace, lap.lapTimeMillis, sectorCount) ?: continue
        anySectorsComputed = true
        for (i in 0 until sectorCount) {
            if (splits[i] < bestSectors[i]) bestSectors[i] = splits[i]
        }
    }

    val bestActualLapMs = eligibleSessionLaps.minByOrNull { it.lapTimeMillis }?.lapTimeMillis
    // The optimal lap is the sum of per-sector minimums, which may come from different laps; it
    // exists only once every sector has a real value.
    val optimalLapMs = if (anySectorsComputed && bestSectors.all { it < Int.MAX_VALUE }) {
        bestSectors.sum()
    } else null

    // For a best lap of 90000 ms and an optimal of 89400 ms, the gain is 600 ms; it is floored at
    // 0.
    val gainMs = if (bestActualLapMs != null && optimalLapMs != null) {
        (bestActualLapMs - optimalLapMs).coerceAtLeast(0)
    } else null

    // Statuses are placeholders here; the live view builds its own status list from progress data.
    val baseline = MicroSectorsSummary(
        sectorStatuses = List(sectorCount) { MicroSectorStatus.PENDING },
        activeSectorIndex = -1,
        optimalLapTimeMs = optimalLapMs,
        bestActualLapTimeMs = bestActualLapMs,
        potentialGainMs = gainMs,
        consistencyPercent = consistencyPct,
        cleanFlyingLapCount = eligibleSessionLaps.size,
        isOutLapCalibrating = false
    )
    // The sector array is returned only alongside an optimal time, so callers never see the
    // MAX_VALUE sentinel.
    return Pair(if (optimalLapMs != null) bestSectors else null, baseline)
}

/**
 * Formats a millisecond magnitude value into M:SS.mmm format for lap time metrics.
 */
fun formatMillisLapClock(ms: Int): String {
    // Non-positive values and the MAX_VALUE sentinel render as dashes; for example, 83456 renders
    // as 1:23.456.
    if (ms <= 0 || ms == Int.MAX_VALUE) return "--:--.---"
    val totalMs = ms.coerceAtLeast(0)
    val minutes = totalMs / 60000
    val seconds = (totalMs % 60000) / 1000
    val remainderMs = totalMs % 1000
    return "$minutes:${seconds.toString().padStart(2, '0')}.${remainderMs.toString().padStart(3, '0')}"
}

/**
 * Micro Sectors analysis card showing performance on 16 equal distance splits.
 */
@Composable
fun MicroSectorsCard(
    data: GTData?,
    modifier: Modifier = Modifier,
    pastLaps: List<CompletedLapEntry> = emptyList(),
    currentStintIndex: Int = 1,
    currentTrackId: String? = null,
    currentCarId: Int = 0,
    isTimeTrialMode: Boolean = false,
    lapDistanceMeters: Float = 0f,
    currentLapTimeMs: Int = 0,
    referenceTrace: List<LapDistancePoint> = emptyList(),
    replayLapData: List<GTData> = emptyList(),
    replayFrameIndex: Int = -1,
    replayLapTimeMs: Int = 0
) {
    // Only puts the view inside a titled DashboardCard; all logic lives in MicroSectorsView.
    DashboardCard(
        modifier = modifier,
        title = "Micro Sectors"
    ) {
        MicroSectorsView(
            data = data,
            modifier = Modifier.fillMaxSize(),
            pastLaps = pastLaps,
            currentStintIndex = currentStintIndex,
            currentTrackId = currentTrackId,
            currentCarId = currentCarId,
            isTimeTrialMode = isTimeTrialMode,
            lapDistanceMeters = lapDistanceMeters,
            currentLapTimeMs = currentLapTimeMs,
            referenceTrace = referenceTrace,
            replayLapData = replayLapData,
            replayFrameIndex = replayFrameIndex,
            replayLapTimeMs = replayLapTimeMs
        )
    }
}

/**
 * Chooses replay or live mode. In live mode it derives best sectors, circuit length and the active
 * sector, grades each finished sector, and hands the results to the shared layout.
 */
@Composable
fun MicroSectorsView(
    data: GTData?,
    modifier: Modifier = Modifier,
    pastLaps: List<CompletedLapEntry> = emptyList(),
    currentStintIndex: Int = 1,
    currentTrackId: String? = null,
    currentCarId: Int = 0,
    isTimeTrialMode: Boolean = false,
    lapDistanceMeters: Float = 0f,
    currentLapTimeMs: Int = 0,
    referenceTrace: List<LapDistancePoint> = emptyList(),
    replayLapData: List<GTData> = emptyList(),
    replayFrameIndex: Int = -1,
    replayLapTimeMs: Int = 0
) {
    // 1. Replay Mode Dashboard
    val isReplay = replayLapData.isNotEmpty() && replayFrameIndex >= 0
    // Replay takes priority whenever replay packets and a non-negative frame index are present;
    // the live path below is then skipped.
    if (isReplay) {
        ReplayMicroSectorsContent(
            replayLapData = replayLapData,
            replayFrameIndex = replayFrameIndex,
            replayLapTimeMs = replayLapTimeMs,
            modifier = modifier
        )
        return
    }

    // 2. Live Mode Dashboard
    val pastLapsSize = pastLaps.size
    val lastLapTimeMs = pastLaps.lastOrNull()?.lapTimeMillis
    
    // The list itself is not a key, so results are recomputed only when a lap is added, the last
    // lap time changes or the context changes; an edit to an earlier lap alone keeps the cached
    // value.
    val baselineResult = remember(pastLapsSize, lastLapTimeMs, currentStintIndex, currentTrackId, currentCarId, isTimeTrialMode) {
        computeMicroSectorBaselines(pastLaps, currentStintIndex, currentTrackId, currentCarId, isTimeTrialMode)
    }
    val (bestSectors, baselineSummary) = baselineResult

    // Fall back to the reference trace when past laps give no baseline
    val effectiveBestSectors = remember(bestSectors, referenceTrace) {
        // The fallback needs at least 20 reference points and uses the last point's lap time as
        // the lap total.
        bestSectors ?: if (referenceTrace.size >= 20) {
            extractMicroSectorSplitsMs(referenceTrace, referenceTrace.last().lapTimeMs, MICRO_SECTOR_COUNT)
        } else null
    }

    // Prefers the reference trace length, then the last clean completed lap whose trace reaches
    // 800 m, and otherwise 0. The negated comparison also catches NaN.
    val circuitLengthM = remember(referenceTrace, pastLapsSize) {
        var refLen = referenceTrace.lastOrNull()?.distanceMeters ?: 0f
        if (!(refLen >= 800f)) {
            val validLap = pastLaps.lastOrNull { it.isCleanCompletedLap && (it.lapTrace.lastOrNull()?.distanceMeters ?: 0f) >= 800f }
            refLen = validLap?.lapTrace?.lastOrNull()?.distanceMeters ?: 0f
        }
        refLen
    }

    // The tracker instance survives recomposition and accumulates recorded sector times across
    // progress updates.
    val liveProgress = remember { LiveLapSectorProgress(MICRO_SECTOR_COUNT) }
    var progressTick by remember { mutableStateOf(0) }
    val currentLap = data?.currentLap?.toInt() ?: 0
    // Lap 0 and lap 1 count as out-laps outside time trial mode.
    val isOutLap = currentLap <= 1 && !isTimeTrialMode

    // Feed distance progress into tracker
    LaunchedEffect(currentLap, currentStintIndex, (lapDistanceMeters / 8f).toInt()) {
        liveProgress.onProgress(currentLap, currentStintIndex, lapDistanceMeters, currentLapTimeMs, circuitLengthM)
        progressTick++
    }
    // Reading the tick makes this composition recompose after each progress update
    val tick = progressTick

    // The active sector is -1 when the circuit length is unknown or no lap has started. Clamping
    // below 1 caps the index at 15; for example, 1300 m of 4000 m gives 0.325 × 16, so sector 5.
    val activeSectorIndex = if (!(circuitLengthM >= 800f) || currentLap < 1) {
        -1
    } else {
        ((lapDistanceMeters / circuitLengthM).coerceIn(0f, 0.9999f) * MICRO_SECTOR_COUNT).toInt()
    }

    val statusList = List(MICRO_SECTOR_COUNT) { idx ->
        when {
            idx == activeSectorIndex -> MicroSectorStatus.ACTIVE_CYAN
            // On an out-lap, sectors already passed show cyan rather than being graded.
            isOutLap -> if (activeSectorIndex >= 0 && idx < activeSectorIndex) MicroSectorStatus.ACTIVE_CYAN else MicroSectorStatus.PENDING
            // Only sectors before the current one that have a recorded positive time are graded.
            idx < activeSectorIndex && liveProgress.recordedSectorMs[idx] > 0 -> {
                val sectorMs = liveProgress.recordedSectorMs[idx]
                val bestRef = effectiveBestSectors?.getOrNull(idx)
                if (bestRef != null && bestRef > 0 && bestRef != Int.MAX_VALUE) {
                    val ratio = sectorMs.toFloat() / bestRef.toFloat()
                    // Against a 5000 ms best: 5000 ms or less is purple, 5050 ms (ratio 1.01)
                    // green, 5150 ms (1.03) amber and 5200 ms (1.04) red.
                    when {
                        sectorMs <= bestRef -> MicroSectorStatus.PURPLE_BEST
                        ratio <= 1.012f -> MicroSectorStatus.GREEN_SOLID
                        ratio <= 1.035f -> MicroSectorStatus.AMBER_SLOWER
                        else -> MicroSectorStatus.RED_LOSS
                    }
                } else {
                    // With no baseline to compare against, any recorded sector shows green.
                    MicroSectorStatus.GREEN_SOLID
                }
            }
            else -> MicroSectorStatus.PENDING
        }
    }

    // The baseline summary's optimal time wins; otherwise the summed reference-trace splits are
    // used, or null.
    val optimTime = baselineSummary.optimalLapTimeMs ?: effectiveBestSectors?.sum()
    val statusLabel = when {
        // Order matters here: lap 0 skips this branch and, with a known length, falls through to
        // the OPTIMAL label.
        isOutLap && currentLap == 1 -> "LAP 1 OUT-LAP"
        circuitLengthM < 800f -> "LEARNING TRACK"
        else -> "OPTIMAL ${if (baselineSummary.cleanFlyingLapCount > 0) "(${baselineSummary.cleanFlyingLapCount}L)" else ""}".trim()
    }

    MicroSectorsDashboardLayout(
        statuses = statusList,
        optimalLapTimeMs = optimTime,
        potentialGainMs = baselineSummary.potentialGainMs,
        consistencyPercent = baselineSummary.consistencyPercent,
        statusLabel = statusLabel,
        modifier = modifier
    )
}

/**
 * Grades a replayed lap against itself: splits come from a trace rebuilt from its packets, and the
 * active sector follows the frame index.
 */
@Composable
private fun ReplayMicroSectorsContent(
    replayLapData: List<GTData>,
    replayFrameIndex: Int,
    replayLapTimeMs: Int,
    modifier: Modifier = Modifier
) {
    val trace = remember(replayLapData, replayLapTimeMs) {
        buildDistanceTraceFromPackets(replayLapData, replayLapTimeMs)
    }
    // The lap total comes from the rebuilt trace's final timestamp, which equals replayLapTimeMs
    // when that was positive.
    val splits = remember(trace, replayLapTimeMs) {
        extractMicroSectorSplitsMs(
            trace, trace.lastOrNull()?.lapTimeMs ?: replayLapTimeMs, MICRO_SECTOR_COUNT
        )
    }
    // With no splits, the average is 0 and every passed sector stays pending because the splits
    // null check fails.
    val avgSector = remember(splits) { splits?.average()?.toFloat() ?: 0f }

    // Progress is the frame position over the last index, clamped below 1; frame 300 of 600 frames
    // gives about 0.5008, so sector 8.
    val progressRatio = (replayFrameIndex.toFloat() / replayLapData.lastIndex.coerceAtLeast(1)).coerceIn(0f, 0.9999f)
    val activeIndex = (progressRatio * MICRO_SECTOR_COUNT).toInt()

    val statusList = List(MICRO_SECTOR_COUNT) { idx ->
        when {
            idx == activeIndex -> MicroSectorStatus.ACTIVE_CYAN
            idx < activeIndex && splits != null -> {
                val sectorMs = splits[idx]
                when {
                    // With a 5000 ms average, 4200 ms is purple, 5400 ms green and 5600 ms amber;
                    // replay never shows red.
                    sectorMs <= avgSector * 0.85f -> MicroSectorStatus.PURPLE_BEST
                    sectorMs <= avgSector * 1.10f -> MicroSectorStatus.GREEN_SOLID
                    else -> MicroSectorStatus.AMBER_SLOWER
                }
            }
            else -> MicroSectorStatus.PENDING
        }
    }

    // A gain of 0 hides the badge. The optimal figure is the sum of the splits, or the lap time
    // when positive.
    MicroSectorsDashboardLayout(
        statuses = statusList,
        optimalLapTimeMs = splits?.sum() ?: replayLapTimeMs.takeIf { it > 0 },
        potentialGainMs = 0,
        consistencyPercent = null,
        statusLabel = "SECTOR ${activeIndex + 1}/$MICRO_SECTOR_COUNT",
        modifier = modifier
    )
}

@Composable
private fun MicroSectorsDashboardLayout(
    statuses: List<MicroSectorStatus>,
    optimalLapTimeMs: Int?,
    potentialGainMs: Int?,
    consistencyPercent: Float?,
    statusLabel: String,
    modifier: Modifier = Modifier
) {
    // Compact mode triggers below 135 dp of height or 210 dp of width and shrinks every text size
    // and the bar height.
    BoxWithConstraints(modifier = modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 4.dp)) {
        val isCompactCell = maxHeight < 135.dp || maxWidth < 210.dp
        
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // Header: status label and potential gain
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = statusLabel,
                    color = Color(0xFF94A3B8),
                    fontSize = if (isCompactCell) 8.sp else 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                
                if (potentialGainMs != null && potentialGainMs > 0) {
                    // gainSeconds holds a millisecond count; 1234 ms becomes "-1.234s GAIN".
                    val gainSeconds = (potentialGainMs / 1000.0 * 1000.0).roundToInt()
                    val gainStr = "-${gainSeconds / 1000}.${ (gainSeconds % 1000).toString().padStart(3, '0') }s GAIN"
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFFA855F7).copy(alpha = 0.18f))
                            .border(1.dp, Color(0xFFA855F7).copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text = gainStr,
                            color = Color(0xFFD8B4FE),
                            fontSize = if (isCompactCell) 8.sp else 9.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
            
            // Middle: theoretical optimal lap time
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "THEORETICAL OPTIMAL",
                    color = Color(0xFF64748B),
                    fontSize = if (isCompactCell) 7.sp else 8.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                // A null time formats as dashes and is drawn in the dim grey.
                Text(
                    text = formatMillisLapClock(optimalLapTimeMs ?: 0),
                    color = if (optimalLapTimeMs != null && optimalLapTimeMs > 0) Color(0xFFE9D5FF) else Color(0xFF475569),
                    fontSize = if (isCompactCell) 16.sp else 21.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace
                )
            }
            
            // The 16-Box Micro Sectors Color Bar Gauge
            Canvas(modifier = Modifier.fillMaxWidth().height(if (isCompactCell) 14.dp else 18.dp)) {
                val totalSegments = statuses.size.coerceAtLeast(1)
                val gapPx = 2.dp.toPx()
                // Gaps take 2 dp each between segments and the rest is shared equally; at 320 px
                // wide with 2 px gaps, each of 16 segments is (320 − 30) / 16 = 18.125 px, with a
                // floor of 2 px.
                val segmentWidth = ((size.width - gapPx * (totalSegments - 1)) / totalSegments).coerceAtLeast(2f)
                
                for (idx in statuses.indices) {
                    val xLeft = idx * (segmentWidth + gapPx)
                    val color = microSectorColor(statuses[idx])
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(xLeft, 0f),
                        size = Size(segmentWidth, size.height),
                        cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx())
                    )
                }
            }
            
            // Footer: Key and consistency metric
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "🟣 BEST  🟢 GOOD  🟠 SLOW",
                    color = Color(0xFF94A3B8),
                    fontSize = if (isCompactCell) 7.sp else 8.sp,
                    fontFamily = FontFamily.Monospace
                )
                // Shows one decimal by rounding tenths: 97.63 becomes 976, printed as 97.6 %. The
                // figure turns green at 98.5 % or above.
                Text(
                    text = if (consistencyPercent != null) "CONSIST ${(consistencyPercent * 10f).roundToInt() / 10}.${( (consistencyPercent * 10f).roundToInt() % 10 )}%" else "CONSIST --%",
                    color = if ((consistencyPercent ?: 0f) >= 98.5f) Color(0xFF22C55E) else Color(0xFFCBD5E1),
                    fontSize = if (isCompactCell) 8.sp else 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}

/**
 * Maps each status to its bar colour; pending is a dark slate so unvisited sectors recede against
 * the coloured ones.
 */
fun microSectorColor(status: MicroSectorStatus): Color = when (status) {
    MicroSectorStatus.PURPLE_BEST -> Color(0xFFA855F7) // Purple
    MicroSectorStatus.GREEN_SOLID -> Color(0xFF22C55E) // Green
    MicroSectorStatus.AMBER_SLOWER -> Color(0xFFF59E0B) // Amber
    MicroSectorStatus.RED_LOSS -> Color(0xFFEF4444) // Red
    MicroSectorStatus.ACTIVE_CYAN -> Color(0xFF38BDF8) // Cyan
    MicroSectorStatus.PENDING -> Color(0xFF1E293B) // Slate
}
