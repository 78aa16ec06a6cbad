/*
 * This Composable turns stat entries into a line chart card. It merges the entries with the live
 * rating, converts each one to a precise DR value, and works out the progress within the current
 * tier. It then picks a vertical range, zoomed around the data or anchored to the tier depending
 * on isZoomMode, and passes everything to GtDrLineChartContent. The hover, zoom and copy-feedback
 * states are created here and remembered, so the content can change them across recompositions.
 * The two private helpers map a value and an index to pixel positions inside the padded plot area.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.isMobilePlatform

// Builds the chart card: it derives the tier bounds, points and display range from the stat
// entries, chooses the card height for the platform, and hands the results to the card's content.
@Composable
fun GtDrLineChart(
    data: List<SonyAuthService.StatEntry>,
    measurementSystem: MeasurementSystem,
    selectedRange: String,
    onRangeSelected: (String) -> Unit,
    currentDriverRating: Int? = null,
    currentDrPointRatio: Float? = null,
    driverNickname: String? = "Driver",
    currentSafetyRating: String? = null,
    onShareDiscord: (() -> Unit)? = null
) {
    // The early exit means every call to last() below has at least one input entry.
    if (data.isEmpty()) return

    val density = LocalDensity.current.density
    val textMeasurer = rememberTextMeasurer()
    val isMobile = isMobilePlatform()
    val coroutineScope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current

    val copyFeedbackMessage = remember { mutableStateOf<String?>(null) }

    val hoveredIndex = remember { mutableStateOf<Int?>(null) }
    val hoveredOffset = remember { mutableStateOf<Offset?>(null) }
    val isZoomMode = remember { mutableStateOf(true) }

    // This is keyed on the input list and both live values, so the normalization reruns only when
    // one of them changes.
    val effectiveData =
        remember(data, currentDriverRating, currentDrPointRatio) {
            normalizeDataWithLatest(data, currentDriverRating, currentDrPointRatio)
        }

    val points =
        remember(effectiveData) {
            effectiveData.map { entry ->
                calculatePreciseDr(entry.driver_rating, entry.dr_point_ratio).toFloat()
            }
        }

    // last() throws if the normalized list is empty.
    val latestEntry = effectiveData.last()

    // Dynamic locking of rating tier to live rating
    val activeRating = currentDriverRating ?: latestEntry.driver_rating

    // Current progress values
    val latestDr = points.last().toInt()
    // The bounds come from activeRating, not latestDr, so the progress values below are measured
    // against the tier of the live rating.
    val tierBounds = getTierBoundaries(activeRating)
    val tierLower = tierBounds.first
    val tierUpper = tierBounds.second

    // Derived calculations
    val pointsToPromote = (tierUpper - latestDr).coerceAtLeast(0)
    val safetyBuffer = (latestDr - tierLower).coerceAtLeast(0)
    // The floor of 1 avoids dividing by zero when both bounds are equal.
    val safetyBufferMax = (tierUpper - tierLower).coerceAtLeast(1)
    val safetyFraction =
        ((latestDr - tierLower).toFloat() / safetyBufferMax.toFloat()).coerceIn(0f, 1f)

    val firstDr = points.firstOrNull()?.toInt() ?: latestDr
    // This is the net change from the first plotted entry to the latest one.
    val periodDelta = latestDr - firstDr

    // Compute dynamic scale and padding out of the points
    val dataMin = points.minOrNull() ?: tierLower.toFloat()
    val dataMax = points.maxOrNull() ?: tierUpper.toFloat()
    val dataRange = (dataMax - dataMin).coerceAtLeast(0f)

    val yMin: Float
    val yMax: Float

    if (isZoomMode.value) {
        // Zoomed Chart Mode: Tighter dynamic scaling around dataMin / dataMax
        val minScaleRange = 400f
        // For example, data from 3000 to 3200 has a range of 200, which is raised to 400. The
        // padding is then 72, so yMin is 2928 and yMax is 3272.
        val effectiveRange = dataRange.coerceAtLeast(minScaleRange)

        val verticalPadding = (effectiveRange * 0.18f).coerceAtLeast(60f)
        yMin = (dataMin - verticalPadding).coerceAtLeast(0f)
        yMax = dataMax + verticalPadding
    } else {
        // Absolute scaling anchored to the tier boundaries
        val absoluteMin = minOf(dataMin, tierLower.toFloat())
        val absoluteMax = maxOf(dataMax, tierUpper.toFloat())
        // For example, data from 3000 to 3200 with bounds 2000..4000 gives a range of 2000 and a
        // padding of 160, so yMin is 1840 and yMax is 4160.
        val absoluteRange = (absoluteMax - absoluteMin).coerceAtLeast(2000f)

        val verticalPadding = absoluteRange * 0.08f
        yMin = (absoluteMin - verticalPadding).coerceAtLeast(0f)
        yMax = absoluteMax + verticalPadding
    }

    // The floor of 1 keeps the division in getYForValue finite when yMax equals yMin.
    val drRange = (yMax - yMin).coerceAtLeast(1f)

    // Chart elements heights
    val chartHeightDp = if (isMobile) 290.dp else 360.dp

    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
    ) {
        GtDrLineChartContent(
            this,
            chartHeightDp,
            activeRating,
            coroutineScope,
            effectiveData,
            driverNickname,
            currentDriverRating,
            currentDrPointRatio,
            currentSafetyRating,
            selectedRange,
            measurementSystem,
            clipboardManager,
            onShareDiscord,
            copyFeedbackMessage,
            isZoomMode,
            onRangeSelected,
            latestDr,
            data,
            periodDelta,
            firstDr,
            tierLower,
            pointsToPromote,
            safetyBuffer,
            safetyFraction,
            tierUpper,
            yMin,
            drRange,
            textMeasurer,
            yMax,
            points,
            density,
            hoveredIndex,
            hoveredOffset,
        )
    }
}

private fun getYForValue(
    yMin: Float,
    yRange: Float,
    paddingTop: Float,
    chartHeight: Float,
    value: Float
): Float {
    // Values outside yMin..yMin+yRange pin to the edges. The axis is inverted, so yMin lands at
    // the bottom (paddingTop+chartHeight). For example, yMin 2928, yRange 344 and value 3100 give
    // 0.5, which with paddingTop 20 and chartHeight 200 yields 120.
    val normalized = (value - yMin) / yRange
    val clamped = normalized.coerceIn(0f, 1f)
    return paddingTop + chartHeight - (clamped * chartHeight)
}

private fun getXForIndex(
    paddingLeft: Float,
    chartWidth: Float,
    index: Int,
    size: Int
): Float {
    // A single point is centred. Otherwise the points are spaced evenly from paddingLeft to
    // paddingLeft+chartWidth, so with size 5, index 2 sits at half the width.
    if (size <= 1) return paddingLeft + chartWidth / 2f
    return paddingLeft + (index.toFloat() / (size - 1).toFloat()) * chartWidth
}
