package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.auth.SonyAuthService.StatEntry
import kotlin.math.roundToInt

/**
 * Brings the final entry in line with the live rating without changing the list length.
 */
fun normalizeDataWithLatest(
    data: List<StatEntry>,
    currentDriverRating: Int?,
    currentDrPointRatio: Float?
): List<StatEntry> {
    // Without both current values there is nothing to compare against, so the input is returned
    // unchanged.
    if (data.isEmpty() || currentDriverRating == null || currentDrPointRatio == null) return data
    val calculatedLatest = calculatePreciseDr(currentDriverRating, currentDrPointRatio)
    val last = data.last()
    val lastPrecise = calculatePreciseDr(last.driver_rating, last.dr_point_ratio)
    // A change in either the precise value or the rating alone replaces the last entry.
    if (lastPrecise != calculatedLatest || last.driver_rating != currentDriverRating) {
        // Only the rating fields change; the date and safety rating of the last entry are kept.
        return data.dropLast(1) + last.copy(driver_rating = currentDriverRating, dr_point_ratio = currentDrPointRatio)
    }
    return data
}

fun computeSampledIndicesWithBenchmarks(points: List<Int>, maxRows: Int = 12): Pair<List<Int>, Map<Int, String>> {
    val n = points.size
    if (n == 0) return emptyList<Int>() to emptyMap()
    if (n == 1) return listOf(0) to mapOf(0 to "LATEST")

    val minDr = points.minOrNull() ?: points.first()
    val maxDr = points.maxOrNull() ?: points.last()

    // indexOf finds the first occurrence, so a repeated peak or low is tagged at its earliest
    // index.
    val minIdx = points.indexOf(minDr)
    val maxIdx = points.indexOf(maxDr)

    // This is a set, so an index picked by several rules appears only once.
    val chosenIndices = mutableSetOf<Int>()
    chosenIndices.add(0)
    chosenIndices.add(n - 1)

    if (minDr != maxDr) {
        chosenIndices.add(minIdx)
        chosenIndices.add(maxIdx)
    }

    // Short series are shown in full; maxRows only limits longer ones.
    if (n <= maxRows) {
        for (i in 0 until n) {
            chosenIndices.add(i)
        }
    } else {
        // Keep turning points that moved by at least 200 points
        for (i in 1 until n - 1) {
            val prev = points[i - 1]
            val curr = points[i]
            val next = points[i + 1]
            val isLocalMin = curr < prev && curr <= next
            val isLocalMax = curr > prev && curr >= next
            if ((isLocalMin || isLocalMax) && kotlin.math.abs(curr - prev) >= 200) {
                chosenIndices.add(i)
            }
        }

        // Turning points are added on top of these samples, so the result can exceed maxRows. With
        // maxRows 12 and 100 points, the 10 samples fall at 0, 11, 22 … 99.
        val targetCount = maxOf(4, maxRows - 2)
        for (step in 0 until targetCount) {
            val sampleIdx = ((step.toDouble() / (targetCount - 1)) * (n - 1)).roundToInt()
            chosenIndices.add(sampleIdx)
        }
    }

    val sortedIndices = chosenIndices.sorted()
    val labels = mutableMapOf<Int, String>()
    for (idx in sortedIndices) {
        val isStart = (idx == 0)
        val isLatest = (idx == n - 1)
        // A flat series has no range, so it gets only START and LATEST.
        val isPeak = (minDr != maxDr) && (idx == maxIdx)
        val isLow = (minDr != maxDr) && (idx == minIdx)

        // Combined cases come first so a start or latest point that is also the peak or low keeps
        // both tags.
        val label = when {
            isPeak && isLatest -> "▲ PEAK / LATEST"
            isLow && isLatest -> "▼ LOW / LATEST"
            isPeak && isStart -> "START / ▲ PEAK"
            isLow && isStart -> "START / ▼ LOW"
            isPeak -> "▲ PEAK"
            isLow -> "▼ LOW"
            isStart -> "START"
            isLatest -> "LATEST"
            else -> ""
        }
        if (label.isNotEmpty()) {
            labels[idx] = label
        }
    }
    return sortedIndices to labels
}

fun formatProgressMarkdownTable(
    data: List<StatEntry>,
    driverNickname: String,
    currentDriverRating: Int?,
    currentDrPointRatio: Float?,
    currentSafetyRating: String?,
    selectedRange: String,
    measurementSystem: MeasurementSystem
): String {
    if (data.isEmpty()) {
        return "No historical DR progression data recorded."
    }
    val effectiveData = normalizeDataWithLatest(data, currentDriverRating, currentDrPointRatio)
    val points = effectiveData.map { calculatePreciseDr(it.driver_rating, it.dr_point_ratio) }
    val firstDr = points.first()
    val latestDr = points.last()
    val periodDelta = latestDr - firstDr
    // The arrow carries the sign; the delta itself is printed as an absolute value.
    val deltaSign = if (periodDelta >= 0) "▲ +" else "▼ "
    // The percentage is relative to the first point, and a start of 0 or below gives 0. For
    // example, 40000 to 42000 is 5.0%.
    val pct = if (firstDr > 0) (kotlin.math.abs(periodDelta).toFloat() / firstDr) * 100f else 0f
    // Keeps one decimal: 12.345 becomes 123.45, rounds to 123, and prints as 12.3.
    val pctFormatted = ((pct * 10).roundToInt() / 10f).toString()

    val minDr = points.minOrNull() ?: firstDr
    val maxDr = points.maxOrNull() ?: latestDr

    val latestEntry = effectiveData.last()
    val activeRating = currentDriverRating ?: latestEntry.driver_rating

    val sb = StringBuilder()
    sb.append("📈 **GT7 Driver Rating Progress - $driverNickname**\n")
    sb.append("🏆 **Current DR**: Class ${mapDrLevel(activeRating)} (`${formatPointsNumber(latestDr)} pts`)\n")
    sb.append("🛡️ **SR**: ${currentSafetyRating ?: "N/A"} | 📊 **${selectedRange.uppercase()} Delta**: $deltaSign${formatPointsNumber(kotlin.math.abs(periodDelta))} pts ($pctFormatted%)\n")
    if (minDr != maxDr) {
        sb.append("📍 **Benchmarks**: ▲ Peak `${formatPointsNumber(maxDr)} pts` | ▼ Low `${formatPointsNumber(minDr)} pts`\n")
    }
    sb.append("\n")
    // The code fence keeps the padded columns aligned in a monospace font.
    sb.append("```\n")
    sb.append("Date".padEnd(10) + " | " + "DR Points".padStart(10) + " | " + "Class".padEnd(6) + " | " + "SR".padEnd(2) + " | Benchmark\n")
    sb.append("-----------+------------+--------+----+-----------------\n")

    val (sampledIndices, benchmarkLabels) = computeSampledIndicesWithBenchmarks(points, 12)
    for (idx in sampledIndices) {
        val entry = effectiveData[idx]
        val entryDr = points[idx]
        val formattedDate = SettingsManager.formatDate(entry.date, measurementSystem)
        val sr = mapSrLevel(entry.safety_rating)
        val drClass = mapDrLevel(entry.driver_rating)
        val pts = formatPointsNumber(entryDr)
        val bench = benchmarkLabels[idx] ?: ""
        // The padding widths match the header row so the columns line up.
        sb.append(formattedDate.padEnd(10) + " | " + pts.padStart(10) + " | " + "DR $drClass".padEnd(6) + " | " + sr.padEnd(2) + " | " + bench + "\n")
    }
    sb.append("```\n")
    sb.append("Shared via Pit Crew Hub • https://racing-app.example")
    return sb.toString()
}
