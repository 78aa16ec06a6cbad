/*
 * Draws the comparison screen's cards for two saved laps. Most cards hand one telemetry frame per
 * lap to the shared dashboard card through DualCardPair, and use a fallback value for any field
 * whose frame is null. The delta card, distance card and track map use each lap's full frame list
 * instead. They work from positions: cumulativeDistances turns positions into driven distance, and
 * lapGapProfileMs matches the two laps by distance. The caller supplies each lap's frame index
 * separately, and every card looks it up in that lap's own list.
 */
package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import com.garnonex.pitcrewhub.telemetry.view.CentripetalAccelerationCard
import com.garnonex.pitcrewhub.telemetry.view.DriverInputsCard
import com.garnonex.pitcrewhub.telemetry.view.EngineTempsCard
import com.garnonex.pitcrewhub.telemetry.view.FuelCard
import com.garnonex.pitcrewhub.telemetry.view.GearCard
import com.garnonex.pitcrewhub.telemetry.view.GearLedCard
import com.garnonex.pitcrewhub.telemetry.view.LapFuelCard
import com.garnonex.pitcrewhub.telemetry.view.SessionStatsCard
import com.garnonex.pitcrewhub.telemetry.view.SpeedCard
import com.garnonex.pitcrewhub.telemetry.view.TireLayoutCard
import com.garnonex.pitcrewhub.telemetry.view.TurboCard
import com.garnonex.pitcrewhub.telemetry.view.WheelRotationCard
import kotlin.math.abs
import kotlin.math.sqrt

// The comparison's live cards: each shows the dashboard card twice, lap 1 (blue) beside lap 2
// (orange), at the frames the scrubber points to; the delta, distance and map cards draw both laps
// over the whole lap.

private val Lap1Color = Color(0xFF38BDF8)
private val Lap2Color = Color(0xFFF97316)

/**
 * Each side gets weight(1f), so the two laps split the row evenly. Inside a side, the label takes
 * its text height and the card gets the rest of the height through its weighted modifier.
 */
@Composable
private fun DualCardPair(
    modifier: Modifier,
    lap1Card: @Composable (Modifier) -> Unit,
    lap2Card: @Composable (Modifier) -> Unit
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // List order sets the colors: index 0 is lap 1 and gets Lap1Color, index 1 gets Lap2Color.
        listOf("LAP 1" to lap1Card, "LAP 2" to lap2Card).forEachIndexed { i, (label, card) ->
            Column(modifier = Modifier.weight(1f).fillMaxSize()) {
                Text(label, color = if (i == 0) Lap1Color else Lap2Color, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                card(Modifier.fillMaxWidth().weight(1f))
            }
        }
    }
}

/**
 * Lap number and lap times come from the saved entity, so they stay fixed while scrubbing.
 * Position and total counts come from the current frame and show 0 when there is no frame.
 */
@Composable
fun DualSessionStatsCard(lap1: SavedLapEntity, lap2: SavedLapEntity, lap1Data: GTData?, lap2Data: GTData?, modifier: Modifier = Modifier) {
    DualCardPair(modifier, { m ->
        SessionStatsCard(m, lap1Data?.currentPosition?.toInt() ?: 0, lap1Data?.totalPositions?.toInt() ?: 0, lap1.lapNumber, lap1Data?.totalLaps?.toInt() ?: 0, lap1.lapTimeMillis, lap1.bestLapTimeMillis)
    }, { m ->
        SessionStatsCard(m, lap2Data?.currentPosition?.toInt() ?: 0, lap2Data?.totalPositions?.toInt() ?: 0, lap2.lapNumber, lap2Data?.totalLaps?.toInt() ?: 0, lap2.lapTimeMillis, lap2.bestLapTimeMillis)
    })
}

@Composable
fun DualFuelCard(lap1Data: GTData?, lap2Data: GTData?, measurementSystem: MeasurementSystem, modifier: Modifier = Modifier) {
    DualCardPair(modifier,
        { m -> FuelCard(m, lap1Data?.currentFuel ?: 0f, lap1Data?.fuelCapacity ?: 0f, null, null, measurementSystem) },
        { m -> FuelCard(m, lap2Data?.currentFuel ?: 0f, lap2Data?.fuelCapacity ?: 0f, null, null, measurementSystem) })
}

@Composable
fun DualTiresCard(lap1Data: GTData?, lap2Data: GTData?, modifier: Modifier = Modifier) {
    // The unit system is read from the settings flow here rather than passed in; it is METRIC
    // until the flow emits its first value.
    val measurementSystem by SettingsManager.measurementSystemFlow.collectAsState(MeasurementSystem.METRIC)
    DualCardPair(modifier, { m -> TireLayoutCard(m, lap1Data, measurementSystem) }, { m -> TireLayoutCard(m, lap2Data, measurementSystem) })
}

@Composable
fun DualCentripetalAccelerationCard(lap1Data: GTData?, lap2Data: GTData?, lap1DataList: List<GTData>, lap2DataList: List<GTData>, modifier: Modifier = Modifier) {
    DualCardPair(modifier,
        { m -> CentripetalAccelerationCard(m, lap1Data?.carSpeed ?: 0f, lap1Data?.angularVelocityY ?: 0f, lap1Data?.throttle ?: 0f, lap1Data?.brake ?: 0f, lap1Data?.currentLap?.toInt() ?: 0) },
        { m -> CentripetalAccelerationCard(m, lap2Data?.carSpeed ?: 0f, lap2Data?.angularVelocityY ?: 0f, lap2Data?.throttle ?: 0f, lap2Data?.brake ?: 0f, lap2Data?.currentLap?.toInt() ?: 0) })
}

@Composable
fun DualSpeedCard(lap1Data: GTData?, lap2Data: GTData?, isMetric: Boolean, modifier: Modifier = Modifier) {
    // The boolean is turned into the MeasurementSystem that SpeedCard takes, and both sides use
    // the same one.
    val system = if (isMetric) MeasurementSystem.METRIC else MeasurementSystem.IMPERIAL
    DualCardPair(modifier, { m -> SpeedCard(m, lap1Data?.carSpeed ?: 0f, system) }, { m -> SpeedCard(m, lap2Data?.carSpeed ?: 0f, system) })
}

/**
 * Delegates unchanged, so the RPM card and the gear card render the same GearCard pair.
 */
@Composable
fun DualRpmCard(lap1Data: GTData?, lap2Data: GTData?, modifier: Modifier = Modifier) = DualGearLiveCard(lap1Data, lap2Data, modifier)

@Composable
fun DualGearLiveCard(lap1Data: GTData?, lap2Data: GTData?, modifier: Modifier = Modifier) {
    // Rev-warning and rev-limiter values are converted to Float for GearCard; with no frame, gear,
    // rpm and both thresholds are all 0.
    DualCardPair(modifier,
        { m -> GearCard(m, lap1Data?.currentGear ?: 0, lap1Data?.rpm ?: 0f, lap1Data?.rpmRevWarning?.toFloat() ?: 0f, lap1Data?.rpmRevLimiter?.toFloat() ?: 0f) },
        { m -> GearCard(m, lap2Data?.currentGear ?: 0, lap2Data?.rpm ?: 0f, lap2Data?.rpmRevWarning?.toFloat() ?: 0f, lap2Data?.rpmRevLimiter?.toFloat() ?: 0f) })
}

@Composable
fun DualGearLedCard(lap1Data: GTData?, lap2Data: GTData?, modifier: Modifier = Modifier) {
    // Takes the same inputs and fallbacks as DualGearLiveCard, but each side is drawn with
    // GearLedCard.
    DualCardPair(modifier,
        { m -> GearLedCard(m, lap1Data?.currentGear ?: 0, lap1Data?.rpm ?: 0f, lap1Data?.rpmRevWarning?.toFloat() ?: 0f, lap1Data?.rpmRevLimiter?.toFloat() ?: 0f) },
        { m -> GearLedCard(m, lap2Data?.currentGear ?: 0, lap2Data?.rpm ?: 0f, lap2Data?.rpmRevWarning?.toFloat() ?: 0f, lap2Data?.rpmRevLimiter?.toFloat() ?: 0f) })
}

@Composable
fun DualPedalsCard(lap1Data: GTData?, lap2Data: GTData?, modifier: Modifier = Modifier) {
    DualCardPair(modifier, { m -> DriverInputsCard(m, lap1Data) }, { m -> DriverInputsCard(m, lap2Data) })
}

@Composable
fun DualLapFuelCard(lap1Data: GTData?, lap2Data: GTData?, lap1: SavedLapEntity, lap2: SavedLapEntity, measurementSystem: MeasurementSystem, modifier: Modifier = Modifier) {
    // The lap number comes from the saved entity; total laps and fuel come from the frame and fall
    // back to 0.
    DualCardPair(modifier,
        { m -> LapFuelCard(m, lap1.lapNumber, lap1Data?.totalLaps?.toInt() ?: 0, lap1Data?.currentFuel ?: 0f, lap1Data?.fuelCapacity ?: 0f, measurementSystem) },
        { m -> LapFuelCard(m, lap2.lapNumber, lap2Data?.totalLaps?.toInt() ?: 0, lap2Data?.currentFuel ?: 0f, lap2Data?.fuelCapacity ?: 0f, measurementSystem) })
}

@Composable
fun DualEngineTempsCard(lap1Data: GTData?, lap2Data: GTData?, measurementSystem: MeasurementSystem, modifier: Modifier = Modifier) {
    DualCardPair(modifier,
        { m -> EngineTempsCard(m, lap1Data?.waterTemp ?: 0f, lap1Data?.oilTemp ?: 0f, measurementSystem) },
        { m -> EngineTempsCard(m, lap2Data?.waterTemp ?: 0f, lap2Data?.oilTemp ?: 0f, measurementSystem) })
}

@Composable
fun DualTurboCard(lap1Data: GTData?, lap2Data: GTData?, modifier: Modifier = Modifier) {
    val measurementSystem by SettingsManager.measurementSystemFlow.collectAsState(MeasurementSystem.METRIC)
    // Unlike the other cards, boost falls back to -1 rather than 0 when a lap has no frame.
    DualCardPair(modifier,
        { m -> TurboCard(m, lap1Data?.boost ?: -1f, lap1Data?.oilPressure ?: 0f, measurementSystem) },
        { m -> TurboCard(m, lap2Data?.boost ?: -1f, lap2Data?.oilPressure ?: 0f, measurementSystem) })
}

@Composable
fun DualWheelRotationCard(lap1Data: GTData?, lap2Data: GTData?, modifier: Modifier = Modifier) {
    // Wheel rotation falls back to Float.NaN when there is no frame, while yaw rate and speed fall
    // back to 0.
    DualCardPair(modifier,
        { m -> WheelRotationCard(m, lap1Data?.angularVelocityY ?: 0f, lap1Data?.carSpeed ?: 0f, lap1Data?.wheelRotationRadians ?: Float.NaN) },
        { m -> WheelRotationCard(m, lap2Data?.angularVelocityY ?: 0f, lap2Data?.carSpeed ?: 0f, lap2Data?.wheelRotationRadians ?: Float.NaN) })
}

/** Cumulative driven distance (m) at each sample, from the positions. */
internal fun cumulativeDistances(lap: List<GTData>): FloatArray {
    // An empty list gives an empty array, and a single sample gives [0]; the first entry always
    // stays 0.
    val out = FloatArray(lap.size)
    for (i in 1 until lap.size) {
        val dx = lap[i].positionX - lap[i - 1].positionX
        val dy = lap[i].positionY - lap[i - 1].positionY
        val dz = lap[i].positionZ - lap[i - 1].positionZ
        out[i] = out[i - 1] + sqrt(dx * dx + dy * dy + dz * dz)
    }
    return out
}

/**
 * The gap along the lap: at each of lap 1's samples, lap 2's time at the same distance minus lap 1's
 * time (ms; positive means lap 2 is behind there). A sample's time is its share of its lap time.
 */
internal fun lapGapProfileMs(lap1: List<GTData>, lap1TimeMs: Int, lap2: List<GTData>, lap2TimeMs: Int): FloatArray {
    // Needing at least two samples keeps both lastIndex values above zero for the divisions below.
    if (lap1.size < 2 || lap2.size < 2) return FloatArray(0)
    val d1 = cumulativeDistances(lap1)
    val d2 = cumulativeDistances(lap2)
    return FloatArray(lap1.size) { i ->
        val t1 = i.toFloat() / lap1.lastIndex * lap1TimeMs
        // Clamping to lap 2's total distance makes any point where lap 1 has driven further match
        // lap 2's last sample.
        val j = findClosestDistanceIndex(d2, d1[i].coerceAtMost(d2.last()))
        // For example, j = 60 in a 101-sample lap 2 of 91000 ms gives t2 = 54600. Against t1 =
        // 45000, that is a gap of +9600 ms.
        val t2 = j.toFloat() / lap2.lastIndex * lap2TimeMs
        t2 - t1
    }
}

@Composable
fun DualDeltaCard(
    lap1: SavedLapEntity, lap2: SavedLapEntity, lap1DataList: List<GTData>, lap2DataList: List<GTData>,
    lap1FrameIndex: Int, lap2FrameIndex: Int, modifier: Modifier = Modifier
) {
    // The profile is recomputed only when either frame list changes, not on every scrub.
    val gaps = remember(lap1DataList, lap2DataList) { lapGapProfileMs(lap1DataList, lap1.lapTimeMillis, lap2DataList, lap2.lapTimeMillis) }
    // The profile is indexed by lap 1's samples, so the readout follows lap1FrameIndex. An index
    // out of range reads as 0.
    val current = gaps.getOrNull(lap1FrameIndex) ?: 0f
    CompareCardContainer("Lap Delta", modifier) {
        // A single Path is kept across recompositions and reset before each redraw.
        val path = remember { Path() }
        Canvas(modifier = Modifier.fillMaxSize().padding(top = 22.dp, bottom = 6.dp)) {
            // With fewer than two points there is no line to draw, and gaps.lastIndex would be 0
            // in the x division.
            if (gaps.size < 2) return@Canvas
            // The scale is symmetric: the largest absolute gap, but at least 100 ms, spans half
            // the height. With a largest gap of 400 ms, a 200 ms gap sits a quarter of the height
            // from the midline.
            val range = (gaps.maxOf { abs(it) }).coerceAtLeast(100f)
            val mid = size.height / 2f
            drawLine(Color.Gray.copy(alpha = 0.5f), Offset(0f, mid), Offset(size.width, mid), 1f)
            path.reset()
            gaps.forEachIndexed { i, g ->
                val x = i.toFloat() / gaps.lastIndex * size.width
                // Canvas y grows downward, so positive gaps (lap 2 behind) are drawn above the
                // midline.
                val y = mid - g / range * (size.height / 2f)
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, Color(0xFF10B981), style = Stroke(2f))
            // The cursor index is clamped, so an out-of-range frame still draws at an edge of the
            // plot.
            val cx = lap1FrameIndex.coerceIn(0, gaps.lastIndex).toFloat() / gaps.lastIndex * size.width
            drawLine(Color.White, Offset(cx, 0f), Offset(cx, size.height), 1.5f)
        }
        Text(
            text = "${if (current >= 0) "+" else "-"}${formatDeltaSeconds(abs(current) / 1000.0)} (lap 2 vs lap 1)",
            color = if (current > 30f) Lap1Color else if (current < -30f) Lap2Color else Color(0xFF10B981),
            fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.TopStart)
        )
    }
}

@Composable
fun DualDistanceCard(lap1DataList: List<GTData>, lap2DataList: List<GTData>, lap1FrameIndex: Int, lap2FrameIndex: Int, isMetric: Boolean, modifier: Modifier = Modifier) {
    // Each lap's distances are cached against its own list, so one list changing does not
    // recompute the other.
    val d1 = remember(lap1DataList) { cumulativeDistances(lap1DataList) }
    val d2 = remember(lap2DataList) { cumulativeDistances(lap2DataList) }
    // A frame index outside a lap's samples reads as 0 m.
    val m1 = d1.getOrNull(lap1FrameIndex) ?: 0f
    val m2 = d2.getOrNull(lap2FrameIndex) ?: 0f
    // Distances are in metres, and this factor converts them to yards for the non-metric display.
    val unit = if (isMetric) 1f else 1.09361f
    val label = if (isMetric) "m" else "yd"
    CompareCardContainer("Distance", modifier) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Lap 1: ${(m1 * unit).toInt()} $label", color = Lap1Color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Lap 2: ${(m2 * unit).toInt()} $label", color = Lap2Color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The gap is positive when lap 1 has covered more distance at its frame. toInt
            // truncates: 50 m gives 54.68 yd, shown as 54.
            Text("Gap: ${((m1 - m2) * unit).toInt()} $label", color = Color.White, fontSize = 14.sp)
        }
    }
}

@Composable
fun DualTrackMapCard(lap1DataList: List<GTData>, lap2DataList: List<GTData>, lap1FrameIndex: Int, lap2FrameIndex: Int, isMetric: Boolean, modifier: Modifier = Modifier) {
    CompareCardContainer("Track Map", modifier) {
        val path1 = remember { Path() }
        val path2 = remember { Path() }
        Canvas(modifier = Modifier.fillMaxSize().padding(8.dp)) {
            // Bounds come from both laps together, so the two lines share one scale and overlay
            // each other.
            val all = lap1DataList + lap2DataList
            if (all.isEmpty()) return@Canvas
            val minX = all.minOf { it.positionX }
            val maxX = all.maxOf { it.positionX }
            val minZ = all.minOf { it.positionZ }
            val maxZ = all.maxOf { it.positionZ }
            // The spans are floored at 1 so a single point or a straight line does not divide by
            // zero, and the 0.9 factor leaves a margin. For example, on a 400×300 canvas with
            // spans of 1000 and 500, scale = min(0.4, 0.6) × 0.9 = 0.36.
            val scale = minOf(size.width / (maxX - minX).coerceAtLeast(1f), size.height / (maxZ - minZ).coerceAtLeast(1f)) * 0.9f
            // The offsets center the bounding box. In the example above the drawn width is 360,
            // leaving 20 px on each side.
            val ox = (size.width - (maxX - minX) * scale) / 2f - minX * scale
            val oz = (size.height - (maxZ - minZ) * scale) / 2f - minZ * scale
            // Only X and Z are mapped, X to horizontal and Z to vertical; positionY is not used on
            // the map.
            fun at(d: GTData) = Offset(d.positionX * scale + ox, d.positionZ * scale + oz)
            for ((path, lap, color) in listOf(Triple(path1, lap1DataList, Lap1Color), Triple(path2, lap2DataList, Lap2Color))) {
                path.reset()
                lap.forEachIndexed { i, d -> val p = at(d); if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
                drawPath(path, color.copy(alpha = 0.6f), style = Stroke(2f))
            }
            // A marker is drawn only when that lap's frame index falls inside its list.
            lap1DataList.getOrNull(lap1FrameIndex)?.let { drawCircle(Lap1Color, 6.dp.toPx(), at(it)) }
            lap2DataList.getOrNull(lap2FrameIndex)?.let { drawCircle(Lap2Color, 6.dp.toPx(), at(it)) }
        }
    }
}
