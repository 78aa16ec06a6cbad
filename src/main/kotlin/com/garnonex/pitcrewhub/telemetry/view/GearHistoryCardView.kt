/*
 * Draws a dashboard card that plots recent gear samples as a stepped line, with a slider for the
 * time window and a button that opens a gear range reference dialog. The canvas reads gear, RPM,
 * car id and rev thresholds from the history buffer by index, and the newest entry is drawn at the
 * right edge. Each upshift gets a dot colored by how the peak RPM before it compares with a
 * reference shift RPM. It also gets an RPM badge, which resolveNonOverlappingBadgePosition places
 * away from badges already drawn in the same pass.
 */
package com.garnonex.pitcrewhub.telemetry.view
// The file is named ...View.kt: the Compose compiler names its own lambda class after the file
// (ComposableSingletons$GearHistoryCardKt), which the hand-written object of that name holds.

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.telemetry.model.GrCarShiftData
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Grid line g (1..8) takes label GEAR_LABELS[g - 1], so the array must hold at least eight
 * entries.
 */
private val GEAR_LABELS = arrayOf("G1", "G2", "G3", "G4", "G5", "G6", "G7", "G8")

@Composable
fun GearHistoryCard(
    modifier: Modifier = Modifier,
    history: GearHistoryBuffer,
    historyVersionProvider: () -> Int,
    currentGearProvider: () -> Int,
    shiftToneOffsetPercentage: Float? = null,
    showTimeRangeSlider: Boolean = true,
    defaultHistoryWindowS: Float = 5f,
    extraHeaderContent: (@Composable RowScope.() -> Unit)? = null
) {
    // Until the settings flow emits, the configured offset reads as 2.
    val configuredOffset by SettingsManager.shiftToneOffsetPercentageFlow.collectAsState(2f)
    // An explicit shiftToneOffsetPercentage argument takes precedence over the stored setting.
    val effectiveOffsetPercentage = shiftToneOffsetPercentage ?: configuredOffset
    // Keyed on defaultHistoryWindowS, so the slider value survives recompositions but resets when
    // the caller passes a different default.
    var historyWindowS by remember(defaultHistoryWindowS) { mutableStateOf(defaultHistoryWindowS) }
    // When this is true the reference dialog is composed, and the dialog's dismiss callback sets
    // it back to false.
    var showReferenceCarousel by remember { mutableStateOf(false) }

    if (showReferenceCarousel) {
        // Opened from either reference button: the one in the header when the slider is hidden, or
        // the one beside the slider.
        GearRangeReferenceDialog({ showReferenceCarousel = false })
    }

    // The title shows the window truncated to whole seconds, so a slider value of 7.8 shows as 7s.
    DashboardCard(
        modifier = modifier,
        title = "Gear History (${historyWindowS.toInt()}s)",
        headerContent = {
            val currentGear = currentGearProvider()
            val gearText = if (currentGear == 0) "N/R" else "Gear $currentGear"
            Text(
                text = gearText,
                color = Color(0xFF38BDF8),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            if (!showTimeRangeSlider) {
                // This header copy of the reference button appears only when the slider row, which
                // carries its own button, is hidden.
                IconButton(
                    onClick = { showReferenceCarousel = true },
                    modifier = Modifier
                        .size(18.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFF1E293B))
                        .border(1.dp, Color(0xFF38BDF8).copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                        .pointerHoverIcon(PointerIcon.Hand)
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.MenuBook,
                        contentDescription = "Gear Range Reference Guide",
                        modifier = Modifier.size(12.dp),
                        tint = Color(0xFF38BDF8)
                    )
                }
            }
        },
        expandedHeaderContent = {
            Text("Time ->", color = Color.Gray, fontSize = 10.sp)
            extraHeaderContent?.invoke(this)
        }
    ) {
        // BoxWithConstraints supplies maxHeight, which every size in the body is scaled from.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 2.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // In this mode the spacing is tighter, the "Time Range:" caption is dropped and a
            // large gear readout appears above the graph.
            val isUncMode = LocalUncMode.current
            // This is the height relative to 180dp, clamped. For example, 90dp gives 0.5, 360dp
            // gives 2.0 and 1000dp is capped at 5.0. The result scales spacing, font sizes and
            // marker radii.
            val scale = ((maxHeight / 180.dp).toFloat()).coerceIn(0.4f, 5.0f)
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(if (isUncMode || !showTimeRangeSlider) 2.dp * scale else 4.dp * scale),
                horizontalAlignment = Alignment.Start
            ) {
                // Slider configuration
                if (showTimeRangeSlider) {
                    // The slider group takes 80% of the row and the reference button takes the
                    // remaining 20%, kept at the right end.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            modifier = Modifier.weight(0.8f),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (!isUncMode) {
                                Text("Time Range:", color = Color.Gray, fontSize = (10 * scale).sp)
                            }
                            // The window runs from 2 to 30 seconds. Each change redraws the plot,
                            // because maxDisplayCount is computed from historyWindowS inside the
                            // canvas.
                            BorderedSlider(
                                value = historyWindowS,
                                onValueChange = { historyWindowS = it },
                                modifier = Modifier.weight(1f),
                                valueRange = 2f..30f
                            )
                            Text("${historyWindowS.toInt()}s", color = Color.White, fontSize = (10 * scale).sp)
                        }

                        Box(
                            modifier = Modifier.weight(0.2f),
                            contentAlignment = Alignment.CenterEnd
                        ) {
                            // The button size is 20dp times scale, held between 18 and 26dp, so it
                            // stays clickable at small scales.
                            IconButton(
                                onClick = { showReferenceCarousel = true },
                                modifier = Modifier
                                    .size((20 * scale).coerceIn(18f, 26f).dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color(0xFF1E293B))
                                    .border(1.dp, Color(0xFF38BDF8).copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                                    .pointerHoverIcon(PointerIcon.Hand)
                            ) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.MenuBook,
                                    contentDescription = "Gear Range Reference Guide",
                                    modifier = Modifier.size((12 * scale).coerceIn(11f, 16f).dp),
                                    tint = Color(0xFF38BDF8)
                                )
                            }
                        }
                    }
                }

                // --- GEAR INDICATOR DISPLAY ---
                if (isUncMode) {
                    // Gear 0 is shown as "N/R", the same as the header readout.
                    val currentGear = currentGearProvider()
                    val gearText = if (currentGear == 0) "N/R" else "Gear $currentGear"
                    Text(
                        text = gearText,
                        color = Color(0xFF38BDF8),
                        fontSize = (22 * scale).sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Graph area
                val colors = LocalDashboardColors.current
                // weight(1f) gives the graph all the height left over after the slider row and the
                // optional gear readout.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(colors.innerSurface, RoundedCornerShape(6.dp))
                        .border(1.dp, colors.innerBorder, RoundedCornerShape(6.dp))
                ) {
                    // The Path and the badge rect list are remembered so they can be reused on
                    // each redraw. The plot calls reset and clear on them before filling them
                    // again.
                    val path = remember { Path() }
                    val placedBadgeRects = remember { ArrayList<Rect>(32) }
                    val textMeasurer = rememberTextMeasurer()
                    // Text styles are remembered per scale so font sizes follow the card height
                    // without building new styles on every frame.
                    val labelStyle = remember(scale) { TextStyle(color = Color(0x66FFFFFF), fontSize = (8 * scale).sp) }
                    val greenRpmStyle = remember(scale) { TextStyle(color = Color(0xFF22C55E), fontSize = (9 * scale).sp, fontWeight = FontWeight.Bold) }
                    val redRpmStyle = remember(scale) { TextStyle(color = Color(0xFFEF4444), fontSize = (9 * scale).sp, fontWeight = FontWeight.Bold) }
                    val blueRpmStyle = remember(scale) { TextStyle(color = Color(0xFF3B82F6), fontSize = (9 * scale).sp, fontWeight = FontWeight.Bold) }

                    // The padding keeps the 2dp stroke and the marker dots from being clipped at
                    // the edges.
                    Canvas(modifier = Modifier.fillMaxSize().padding(horizontal = 2.dp, vertical = 4.dp)) {
                        // Read the providers so the canvas redraws on new samples and gear changes
                        historyVersionProvider()
                        currentGearProvider()

                        // w and h are the padded canvas size in pixels. Y runs downward, so higher
                        // gears get smaller y.
                        val w = size.width
                        val h = size.height

                        // Gear values map onto height as y = h * (1 - gear / 8): gear 0 sits at
                        // the bottom and gear 8 at the top.
                        val maxGear = 8f
                        val minGear = 0f

                        // Draw grid horizontal lines
                        val gridColor = Color(0x15FFFFFF)
                        val strokeW = 1.dp.toPx()
                        val gLabelX = 4.dp.toPx()
                        val gLabelYOffset = 6.dp.toPx()

                        // With h = 200, gear 2 gives yRatio 0.75, so its line is at y = 150. Gear
                        // 8's line sits at y = 0.
                        for (g in 1..8) {
                            val yRatio = 1f - g / maxGear
                            val y = h * yRatio

                            drawLine(
                                color = gridColor,
                                start = Offset(0f, y),
                                end = Offset(w, y),
                                strokeWidth = strokeW
                            )

                            // Label for gear
                            val label = GEAR_LABELS[g - 1]
                            // The label is lifted 6dp so it sits just above its grid line.
                            drawText(textMeasurer, label, Offset(gLabelX, y - gLabelYOffset), labelStyle)
                        }

                        // Plot line paths
                        val currentSize = history.size
                        // The window is converted to a count of buffer entries at 60 per second,
                        // so 5s gives 300 entries. With fewer samples than that, only what exists
                        // is drawn.
                        val maxDisplayCount = (historyWindowS * 60).toInt()
                        val itemsToDraw = minOf(currentSize, maxDisplayCount)

                        // At least two points are needed for a line. Since itemsToDraw is at most
                        // maxDisplayCount, this also keeps maxDisplayCount - 1 at 1 or more in the
                        // next division.
                        if (itemsToDraw >= 2) {
                            // Spacing is based on the full window, not the number of samples
                            // present, so a partly filled buffer draws right-aligned with empty
                            // space on the left.
                            val stepX = w / (maxDisplayCount - 1).toFloat()
                            // This places the newest sample at x = w. For example, with w = 600,
                            // maxDisplayCount = 300 and 100 samples, stepX is about 2.007 and
                            // startX is about 401.3.
                            val startX = w - (itemsToDraw - 1) * stepX
                            // The visible slice is the last itemsToDraw entries of the buffer,
                            // from startIdx up to size - 1.
                            val startIdx = currentSize - itemsToDraw

                            path.reset()
                            placedBadgeRects.clear()
                            // After the loop, lastX and lastY hold the newest point, which the
                            // marker dot below is drawn at.
                            var lastX = startX
                            var lastY = h

                            for (i in 0 until itemsToDraw) {
                                val idx = startIdx + i
                                // Out-of-range gears are clamped to 0..8 for plotting only. The
                                // shift detection below reads the raw values.
                                val gearVal = history.getGear(idx).coerceIn(0, 8)

                                val x = startX + i * stepX
                                val yRatio = 1f - gearVal / maxGear
                                val y = h * yRatio

                                if (i == 0) {
                                    path.moveTo(x, y)
                                } else {
                                    // Step-style horizontal interpolation for discrete gears
                                    path.lineTo(x, lastY)
                                    // Each step first runs flat at the previous gear's height to
                                    // the new x, then drops or rises vertically, so gear changes
                                    // show as square corners.
                                    path.lineTo(x, y)
                                }
                                lastX = x
                                lastY = y
                            }

                            // Render the gear history curve
                            drawPath(
                                path = path,
                                color = Color(0xFF38BDF8),
                                style = Stroke(width = 2.dp.toPx())
                            )

                            // Glowing marker dot at current gear position
                            drawCircle(
                                color = Color(0xFF38BDF8),
                                radius = 4.dp.toPx(),
                                center = Offset(lastX, lastY)
                            )
                            // A smaller white dot drawn on top of the blue one gives the marker a
                            // light center.
                            drawCircle(
                                color = Color.White,
                                radius = 2.dp.toPx(),
                                center = Offset(lastX, lastY)
                            )

                            // These are pixel constants for the RPM badges: the pill padding, the
                            // left and right limits, the gap from the marker, the margin for
                            // collisions and the horizontal step used when a badge is nudged
                            // sideways.
                            val rpmLabelPadX = 3.dp.toPx()
                            val rpmLabelPadY = 1.dp.toPx()
                            val labelMinX = 24.dp.toPx()
                            val labelRightMargin = 4.dp.toPx()
                            val rpmLabelGapFromPoint = (5 * scale).dp.toPx()
                            val labelCollisionMargin = 2.dp.toPx()
                            val labelHorizStep = (8 * scale).dp.toPx()
                            // 0.01 is a ±1% band around the reference shift RPM that counts as on
                            // target.
                            val tolMarginRatio = 0.01f
                            val pillStroke = Stroke(width = 1.dp.toPx())

                            // Adjacent visible pairs are scanned from oldest to newest. Starting
                            // at i = 1 keeps cIdx - 1 within the visible slice.
                            for (i in 1 until itemsToDraw) {
                                val cIdx = startIdx + i

                                val pGear = history.getGear(cIdx - 1)
                                val cGear = history.getGear(cIdx)

                                // Only upshifts from gears 1 to 7 are marked. Downshifts, holds
                                // and changes out of neutral (0) are skipped.
                                if (pGear in 1..7 && cGear > pGear) {
                                    // Find the peak (maximum) RPM of the current shifting sequence on the prior gear
                                    var maxShiftRpm = 0f
                                    // The scan walks back from the last sample in the prior gear
                                    // while the gear is unchanged, up to 15 samples (cIdx - 1 down
                                    // to cIdx - 15), and never below index 0. It can reach entries
                                    // older than the visible slice.
                                    var searchIdx = cIdx - 1
                                    val maxLookbackSamples = 15
                                    val searchStartIdx = maxOf(0, cIdx - maxLookbackSamples)

                                    while (searchIdx >= searchStartIdx && history.getGear(searchIdx) == pGear) {
                                        val rpmHz = history.getRpm(searchIdx)

                                        if (rpmHz > maxShiftRpm) {
                                            maxShiftRpm = rpmHz
                                        }
                                        searchIdx--
                                    }

                                    // If no positive RPM was found in the run, the sample just
                                    // before the shift is used, and then the first sample in the
                                    // new gear.
                                    var rpmHz = if (maxShiftRpm > 0f) maxShiftRpm else history.getRpm(cIdx - 1)
                                    if (rpmHz <= 0f) {
                                        rpmHz = history.getRpm(cIdx)
                                    }

                                    // A shift that still has no positive RPM gets neither a marker
                                    // nor a badge.
                                    if (rpmHz > 0f) {
                                        // Car id and rev thresholds are taken from the sample
                                        // before the shift, so they describe the gear being left.
                                        val carIdx = history.getCarId(cIdx - 1)
                                        val warningRpm = history.getRevWarningRpm(cIdx - 1)
                                        val limitRpm = history.getRevLimitRpm(cIdx - 1)

                                        // A per-car, per-gear value from GrCarShiftData wins.
                                        // Without one, the fallback is the rev warning RPM, then
                                        // 98% of the rev limit, then 7500.
                                        val targetMappedShiftRpm = GrCarShiftData.optimalShiftRpms[carIdx]?.get(pGear)?.toFloat()
                                        val referenceShiftRpm = targetMappedShiftRpm ?: when {
                                            warningRpm > 0 -> warningRpm.toFloat()
                                            limitRpm > 0 -> limitRpm * 0.98f
                                            else -> 7500f
                                        }

                                        // For a reference of 7000, the on-target range is 6930 to
                                        // 7070.
                                        val minOkShiftRpm = referenceShiftRpm * (1f - tolMarginRatio)
                                        val maxOkShiftRpm = referenceShiftRpm * (1f + tolMarginRatio)

                                        // Using that 7000 example, 7100 is red (shifted late),
                                        // 7000 is green and 6800 is blue (shifted early). The
                                        // color picks both the marker and the badge text style.
                                        val (peakPtColor, peakRpmStyle) = when {
                                            rpmHz > maxOkShiftRpm -> Color(0xFFEF4444) to redRpmStyle // Red
                                            rpmHz >= minOkShiftRpm -> Color(0xFF22C55E) to greenRpmStyle // Green
                                            else -> Color(0xFF3B82F6) to blueRpmStyle // Blue
                                        }

                                        // Compute anchor point for this shift event on the flat prior gear track
                                        val shiftX = startX + i * stepX
                                        // The marker sits at the corner of the step: the x of the
                                        // first sample in the new gear, at the height of the prior
                                        // gear.
                                        val segYRatio = 1f - pGear / maxGear
                                        val segY = h * segYRatio

                                        // Render event marker point on the prior gear track
                                        drawCircle(
                                            color = peakPtColor,
                                            radius = (4.5f * scale).dp.toPx(),
                                            center = Offset(shiftX, segY)
                                        )
                                        // The white center is 1.5dp times scale, inside a colored
                                        // dot of 4.5dp times scale.
                                        drawCircle(
                                            color = Color.White,
                                            radius = (1.5f * scale).dp.toPx(),
                                            center = Offset(shiftX, segY)
                                        )

                                        // Collision-aware peak RPM badge placement
                                        if (shiftX < labelMinX - 4.dp.toPx()) {
                                            // Shifts closer than 20dp to the left edge keep their
                                            // marker but get no badge.
                                            continue
                                        }

                                        // The badge shows the RPM rounded to the nearest whole
                                        // number. Measuring it gives the width and height used for
                                        // bounds and collision checks.
                                        val rpmValueText = rpmHz.roundToInt().toString()
                                        val textLayout = textMeasurer.measure(rpmValueText, peakRpmStyle)
                                        val labelWidth = textLayout.size.width.toFloat()
                                        val blockHeight = textLayout.size.height.toFloat()

                                        // Both maxima are raised to at least their minima, so the
                                        // clamping in the placement function still has a valid
                                        // range on a narrow or short canvas.
                                        val labelMaxX = (w - labelWidth - labelRightMargin).coerceAtLeast(labelMinX)
                                        val labelMinY = 2.dp.toPx()
                                        val labelMaxY = (h - blockHeight - 2.dp.toPx()).coerceAtLeast(labelMinY)

                                        // preferBelow = false tries spots above the marker first.
                                        // Rects placed earlier in this pass, which belong to older
                                        // shifts, are avoided.
                                        val placedPos = resolveNonOverlappingBadgePosition(
                                            anchorX = shiftX,
                                            anchorY = segY,
                                            textWidth = labelWidth,
                                            textHeight = blockHeight,
                                            padX = rpmLabelPadX,
                                            padY = rpmLabelPadY,
                                            verticalGap = rpmLabelGapFromPoint,
                                            preferBelow = false,
                                            minLabelX = labelMinX,
                                            maxLabelX = labelMaxX,
                                            minLabelY = labelMinY,
                                            maxLabelY = labelMaxY,
                                            horizStep = labelHorizStep,
                                            collisionMargin = labelCollisionMargin,
                                            placedRects = placedBadgeRects
                                        )

                                        // The pill is the text box grown by the padding. It is
                                        // stored without the collision margin, because the
                                        // placement function adds that margin to the candidate box
                                        // instead.
                                        val pillLeft = placedPos.x - rpmLabelPadX
                                        val pillTop = placedPos.y - rpmLabelPadY
                                        val pillRight = placedPos.x + labelWidth + rpmLabelPadX
                                        val pillBottom = placedPos.y + blockHeight + rpmLabelPadY
                                        // Recording the rect here is what lets later, newer shifts
                                        // steer clear of this badge. The list is cleared at the
                                        // start of each plot, so it covers only the current frame.
                                        placedBadgeRects.add(Rect(pillLeft, pillTop, pillRight, pillBottom))

                                        // A dark translucent fill goes down first so the text
                                        // stays readable over grid lines and the plot line.
                                        drawRoundRect(
                                            color = Color(0xDD0F172A),
                                            topLeft = Offset(pillLeft, pillTop),
                                            size = Size(pillRight - pillLeft, pillBottom - pillTop),
                                            cornerRadius = CornerRadius(3.dp.toPx())
                                        )
                                        // The outline uses the marker color at 60% alpha, which
                                        // ties the badge to its shift dot.
                                        drawRoundRect(
                                            color = peakPtColor.copy(alpha = 0.6f),
                                            topLeft = Offset(pillLeft, pillTop),
                                            size = Size(pillRight - pillLeft, pillBottom - pillTop),
                                            cornerRadius = CornerRadius(3.dp.toPx()),
                                            style = pillStroke
                                        )
                                        // placedPos is the text's top-left corner, and the pill
                                        // extends padX and padY beyond it on every side.
                                        drawText(
                                            textMeasurer = textMeasurer,
                                            text = rpmValueText,
                                            topLeft = placedPos,
                                            style = peakRpmStyle
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Picks a badge position near the anchor, trying vertical candidates and horizontal shifts,
// and returns the first spot free of overlaps or else the one with the least overlap area.
fun resolveNonOverlappingBadgePosition(
    anchorX: Float,
    anchorY: Float,
    textWidth: Float,
    textHeight: Float,
    padX: Float,
    padY: Float,
    verticalGap: Float,
    preferBelow: Boolean,
    minLabelX: Float,
    maxLabelX: Float,
    minLabelY: Float,
    maxLabelY: Float,
    horizStep: Float,
    collisionMargin: Float,
    placedRects: List<Rect>
): Offset {
    // These maxima keep each range non-empty, because coerceIn throws when the minimum is above
    // the maximum.
    val safeMaxX = maxOf(minLabelX, maxLabelX)
    val safeMaxY = maxOf(minLabelY, maxLabelY)
    // The badge starts centered on the anchor horizontally and is clamped into the allowed x
    // range.
    val baseX = (anchorX - textWidth / 2f).coerceIn(minLabelX, safeMaxX)
    // aboveY puts the text's bottom verticalGap above the anchor. belowY puts its top verticalGap
    // below it.
    val aboveY = anchorY - textHeight - verticalGap
    val belowY = anchorY + verticalGap
    // This tighter spot below uses 45% of the gap but never less than 2px. A gap of 10px gives
    // 4.5px.
    val compactBelowY = anchorY + maxOf(2f, verticalGap * 0.45f)
    // One pill height plus the margin. Adding it to or subtracting it from a row gives a second
    // row that clears a badge sitting in the first.
    val pillTotalH = textHeight + padY * 2f + collisionMargin
    // Sideways offsets alternate left and right as they grow, up to five steps each way, so the
    // nearest shifts are tried first.
    val hMultipliers = intArrayOf(0, -1, 1, -2, 2, -3, 3, -4, 4, -5, 5)
    // There is room for six Y candidates, one for each addCandidateY call in either branch.
    val candidateYs = FloatArray(6)
    var yCount = 0

    // Adds an in-bounds Y candidate unless one within 1px already exists
    fun addCandidateY(y: Float) {
        // Candidates outside the allowed y range are dropped, and so are those within 1px of one
        // already kept.
        if (y in minLabelY..safeMaxY && yCount < candidateYs.size) {
            for (k in 0 until yCount) {
                if (abs(candidateYs[k] - y) < 1f) {
                    return
                }
            }
            candidateYs[yCount++] = y
        }
    }

    // The candidate box is the text grown by the padding plus the collision margin, so badges that
    // only touch within the margin still count as overlapping.
    fun computeOverlapArea(lx: Float, ly: Float): Float {
        val left = lx - padX - collisionMargin
        val top = ly - padY - collisionMargin
        val right = lx + textWidth + padX + collisionMargin
        val bottom = ly + textHeight + padY + collisionMargin
        var totalOverlap = 0f
        for (i in placedRects.indices) {
            val r = placedRects[i]
            // ix and iy are the widths of the intersection on each axis. Only rects with positive
            // values on both add area. For example, a box from 0 to 40 by 0 to 20 against a rect
            // from 30 to 60 by 10 to 30 adds 10 × 10 = 100.
            val ix = minOf(right, r.right) - maxOf(left, r.left)
            val iy = minOf(bottom, r.bottom) - maxOf(top, r.top)
            if (ix > 0f && iy > 0f) {
                totalOverlap += ix * iy
            }
        }
        return totalOverlap
    }

    // The order of the candidates sets the preference, because the search below returns the first
    // one with no overlap.
    if (preferBelow) {
        addCandidateY(belowY)
        addCandidateY(compactBelowY)
        addCandidateY(belowY + pillTotalH)
        addCandidateY(aboveY)
        addCandidateY(aboveY - pillTotalH)
        // The clamped spot above is always in range, so at least one candidate is kept, unless a
        // candidate within 1px is already there.
        addCandidateY(aboveY.coerceIn(minLabelY, safeMaxY))
    } else {
        addCandidateY(aboveY)
        addCandidateY(aboveY - pillTotalH)
        addCandidateY(belowY)
        addCandidateY(compactBelowY)
        addCandidateY(belowY + pillTotalH)
        addCandidateY(aboveY.coerceIn(minLabelY, safeMaxY))
    }

    var bestX = baseX
    var bestY = if (yCount > 0) candidateYs[0] else (if (preferBelow) belowY else aboveY).coerceIn(minLabelY, safeMaxY)
    // Float.MAX_VALUE ensures the first candidate tried becomes the best so far.
    var bestOverlap = Float.MAX_VALUE

    // Rows are the outer loop, so every sideways shift on a preferred row is tried before moving
    // to the next row.
    for (yi in 0 until yCount) {
        val cy = candidateYs[yi]
        for (hm in hMultipliers) {
            val rawX = baseX + hm * horizStep
            // Clamping can send several large shifts to the same edge x, which only repeats the
            // same check.
            val cx = rawX.coerceIn(minLabelX, safeMaxX)
            val overlap = computeOverlapArea(cx, cy)
            // The first spot with no overlap wins at once. Shifts earlier in the list are tried
            // first.
            if (overlap <= 0f) {
                return Offset(cx, cy)
            }
            // A strict less-than keeps the earliest candidate when overlaps tie.
            if (overlap < bestOverlap) {
                bestOverlap = overlap
                bestX = cx
                bestY = cy
            }
        }
    }
    // When every candidate overlaps, the spot with the least total overlap area is returned.
    return Offset(bestX, bestY)
}
