/*
 * Projects world X/Z telemetry coordinates onto the canvas and paints the layers in order:
 * background grid, full track outline, current lap, corner apex labels and the live car marker.
 * One scale and one offset pair are computed at the top and applied to every point, so all layers
 * stay aligned. The Path objects are passed in, reset and refilled on each call. Zoom above 1 with
 * a known car position keeps the car at the canvas centre; otherwise the track's bounding box is
 * centred.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlin.math.sqrt

// Paints the grid, the track line, the current lap, the corner apex markers
// and the car marker onto the map canvas.
private fun drawTrackMap(
    rangeX: Float, rangeZ: Float,
    posX: Float, posZ: Float,
    minX: Ref.FloatRef,
    minZ: Ref.FloatRef,
    trackPoints: SnapshotStateList<MapDataPoint?>,
    trackPath: Path,
    currentLapPoints: SnapshotStateList<MapDataPoint?>,
    accelPath: Path,
    brakePath: Path,
    coastPath: Path,
    currentCorners: List<CornerApex>,
    referenceCorners: List<CornerApex>,
    textMeasurer: TextMeasurer,
    zoomLevel: MutableState<Float>,
    pulseRadius: State<Float>,
    canvas: DrawScope
) = with(canvas) {
    val canvasW = canvas.size.width
    val canvasH = canvas.size.height

    val centerX = canvasW / 2f
    val centerY = canvasH / 2f

    // Fits the range into 85% of the canvas, and a zero range falls back to 1. Example: canvas
    // width 1000 and rangeX 500 give 850 / 500 = 1.7.
    val scaleX = if (rangeX > 0f) (canvasW * 0.85f) / rangeX else 1f
    val scaleZ = if (rangeZ > 0f) (canvasH * 0.85f) / rangeZ else 1f
    // The smaller scale is used for both axes, which keeps the aspect ratio and makes the track
    // fit along the tighter axis.
    val baseScale = minOf(scaleX, scaleZ)

    val currentScale = baseScale * zoomLevel.value

    // The car-centred branch runs only when both coordinates are non-zero. The fallback centres
    // the box. Example: W=1000, rangeX=500, scale 1.7, minX=-100 give (1000-850)/2 + 170 = 245, so
    // minX lands at x=75.
    val offsetX = if (zoomLevel.value > 1f && posX != 0f && posZ != 0f) {
        centerX - (posX * currentScale)
    } else {
        (canvasW - (rangeX * currentScale)) / 2f - (minX.element * currentScale)
    }

    val offsetY = if (zoomLevel.value > 1f && posX != 0f && posZ != 0f) {
        centerY - (posZ * currentScale)
    } else {
        (canvasH - (rangeZ * currentScale)) / 2f - (minZ.element * currentScale)
    }

    // Grid lines directly via DrawScope (still inside Canvas context)
    val gridSpacing = 40.dp.toPx()
    // The grid is in screen space, so zoom and offset do not move it.
    var gridX = 0f
    while (gridX < canvasW) {
        canvas.drawLine(
            color = Color.White.copy(0.05f),
            start = Offset(gridX, 0f),
            end = Offset(gridX, canvasH),
            strokeWidth = 1f
        )
        gridX += gridSpacing
    }
    var gridY = 0f
    while (gridY < canvasH) {
        canvas.drawLine(
            color = Color.White.copy(0.05f),
            start = Offset(0f, gridY),
            end = Offset(canvasW, gridY),
            strokeWidth = 1f
        )
        gridY += gridSpacing
    }

    // 1. TO CIEMNE, SUPER PŁYNNE TŁO TORU
    if (trackPoints.size >= 2) {
        // The path is reused between draws, so without a reset the old segments would pile up.
        trackPath.reset()
        var drawingTrack = false

        // JEDNO PĘTLA PROSTO DO PATH (Bez dodatkowej tablicy!)
        trackPoints.forEach { p ->
            if (p == null) {
                // A null point ends the current subpath, and the next valid point starts a new one
                // with moveTo, so gaps are never bridged.
                drawingTrack = false
            } else {
                val px = p.x * currentScale + offsetX
                val py = p.z * currentScale + offsetY
                if (!drawingTrack) {
                    trackPath.moveTo(px, py)
                    drawingTrack = true
                } else {
                    trackPath.lineTo(px, py)
                }
            }
        }
        // The stroke grows with zoom up to 16 dp. Zoom 2 gives 12 dp, and zoom 3 is capped at 16
        // dp.
        val trackStrokeDp = (6f * zoomLevel.value).coerceAtMost(16f)
        canvas.drawPath(trackPath, Color.LightGray.copy(alpha = 0.25f), style = Stroke(width = trackStrokeDp.dp.toPx()))
    }

    // 2. ZOPTYMALIZOWANY DYNAMICZNY RENDERER GASU I HAMULCA
    if (currentLapPoints.size >= 2) {
        val baseDynamicStroke = 1.1f * zoomLevel.value
        // Clamped to the range 1 to 3.5 dp. Zoom 2 gives 2.2 dp, and zoom 0.5 rises to 1 dp.
        val safeDynamicStrokePx = baseDynamicStroke.dp.toPx().coerceIn(1.dp.toPx(), 3.5f.dp.toPx())

        canvas.drawDynamicTrackLineDirect(
            points = currentLapPoints,
            scale = currentScale,
            ox = offsetX, oy = offsetY,
            accelPath = accelPath, brakePath = brakePath, coastPath = coastPath,
            staticStrokePx = safeDynamicStrokePx,
            colorConcrete = Color.Green,
            colorSoftBlue = Color(0xFFEF4444),
            colorBrake = Color(0xFFE2E8F0),
            currentZoom = zoomLevel.value
        )
    }

    // 3. NARYSOWANIE MARKERÓW WIERZCHOŁKÓW ZAKRĘTÓW
    currentCorners.forEach { corner ->
        val drawX = corner.x * currentScale + offsetX
        val drawY = corner.z * currentScale + offsetY

        // Picks the nearest reference corner closer than 100 world units. If none is that close,
        // bestMatch stays null and the label shows only the speed.
        var bestMatch: CornerApex? = null
        var minDistance = 100f
        referenceCorners.forEach { ref ->
            val dist = sqrt((ref.x - corner.x) * (ref.x - corner.x) + (ref.z - corner.z) * (ref.z - corner.z))
            if (dist < minDistance) {
                minDistance = dist
                bestMatch = ref
            }
        }

        canvas.drawCircle(Color.White, radius = 2.dp.toPx(), center = Offset(drawX, drawY))

        val diffString = bestMatch?.let {
            // Both speeds are truncated before subtracting. For example, 87.9 against 85.2 gives
            // 87 - 85 = +2, shown as " (+2)" in blue.
            val diff = corner.speedKmh.toInt() - it.speedKmh.toInt()
            if (diff > 0) " (+$diff)" else if (diff < 0) " ($diff)" else " (=)"
        } ?: ""

        val diffColor = bestMatch?.let {
            val diff = corner.speedKmh.toInt() - it.speedKmh.toInt()
            when {
                diff > 0 -> Color(0xFF3B82F6) // Szybciej -> Niebieski
                diff < 0 -> Color(0xFFEF4444) // Wolniej -> Czerwony
                else -> Color(0xFF22C55E)
            }
        } ?: Color.Transparent

        // The base text always shows the current corner speed, and the coloured diff span is
        // appended only when a reference match exists.
        val baseText = "${corner.speedKmh.toInt()}"
        val text = buildAnnotatedString {
            append(baseText)
            if (diffString.isNotEmpty()) {
                withStyle(style = SpanStyle(color = diffColor)) {
                    append(diffString)
                }
            }
        }

        // The label sits 4 dp right of the apex dot and 8 dp above it.
        val tX = drawX + 4.dp.toPx()
        val tY = drawY - 8.dp.toPx()
        // The font scales with zoom, capped at a factor of 1.5, so its largest size is 20.25 sp.
        val safeMaxFont = zoomLevel.value.coerceAtMost(1.5f)
        val finalFontSize = 13.5f * safeMaxFont

        canvas.drawText(textMeasurer, text, topLeft = Offset(tX, tY), style = TextStyle(
            color = Color.White, fontSize = finalFontSize.sp, fontWeight = FontWeight.Bold)
        )
    }

    // 4. RYSOWANIE LIVE POZYCJI PROSTO NA PŁÓTNE
    if (posX != 0f || posZ != 0f) {
        val drawX = (posX * currentScale) + offsetX
        val drawY = (posZ * currentScale) + offsetY

        // The halo radius comes from the animated pulse state and is read in dp on every draw.
        canvas.drawCircle(Color(0xFFF97316).copy(alpha = 0.3f), radius = pulseRadius.value.dp.toPx(), center = Offset(drawX, drawY))
        // The core dot is 4 dp times the zoom, capped at 10 dp, so it stops growing past zoom 2.5.
        val coreRadius = minOf(4f * zoomLevel.value, 10f)
        canvas.drawCircle(Color(0xFFF97316), radius = coreRadius.dp.toPx(), center = Offset(drawX, drawY))
    }
}
