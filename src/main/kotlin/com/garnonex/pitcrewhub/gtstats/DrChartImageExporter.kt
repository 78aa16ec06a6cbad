/*
 * Renders a driver-rating history as a 1200x675 PNG card and shares it either as a clipboard image
 * or as a markdown text summary. exportChartToPng passes the history through
 * normalizeDataWithLatest so the last entry matches the live rating, turns each entry into a point
 * value with calculatePreciseDr, then paints header, tier progress bar, plot and footer in a fixed
 * order on one Graphics2D, so later shapes cover earlier ones. copyImageToClipboard takes the PNG
 * bytes that exportChartToPng returns. formatProgressMarkdownTable uses the same normalization and
 * point values, and lets computeSampledIndicesWithBenchmarks choose which rows to print and which
 * to tag. No state is kept between calls.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.auth.SonyAuthService
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.roundToInt
import com.garnonex.pitcrewhub.auth.SonyAuthService.StatEntry

/**
 * Stateless holder for the chart drawing and clipboard code; every call builds its own image,
 * graphics context and buffers.
 */
object DrChartImageExporter {

    /**
     * Renders the DR chart card as a PNG byte array, or returns null when [data] is empty.
     */
    fun exportChartToPng(
        data: List<SonyAuthService.StatEntry>,
        driverNickname: String,
        currentDriverRating: Int?,
        currentDrPointRatio: Float?,
        currentSafetyRating: String?,
        selectedRange: String,
        measurementSystem: MeasurementSystem
    ): ByteArray? {
        // The guard is needed because effectiveData.last() and points.last() further down would
        // throw on an empty list.
        if (data.isEmpty()) return null

        // 1200x675 render (16:9)
        val width = 1200
        val height = 675
        // The canvas is ARGB, but every pixel is painted by the opaque background fill, so the
        // encoded PNG carries no visible transparency.
        val img = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g2 = img.createGraphics()

        // The finally block disposes the graphics context even if a drawing call throws; the
        // exception still propagates to the caller.
        try {
            // High-quality rendering settings
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

            // 1. Draw Outer Background (#0b132b)
            g2.color = Color(11, 19, 43)
            g2.fillRect(0, 0, width, height)

            // 2. Draw Subtle Border around whole image
            g2.color = Color(24, 38, 68)
            g2.stroke = BasicStroke(1f)
            g2.drawRect(8, 8, width - 16, height - 16)

            // 3. Draw Card Base (#1e293b)
            val cardX = 24
            val cardY = 20
            val cardW = width - 48
            val cardH = height - 40
            g2.color = Color(30, 41, 59)
            // The card is inset 24 px left and right and 20 px top and bottom, so every later x/y
            // offset is measured from cardX/cardY rather than the image edge.
            g2.fillRoundRect(cardX, cardY, cardW, cardH, 20, 20)

            // Card Border
            g2.color = Color(51, 65, 85)
            g2.stroke = BasicStroke(1.5f)
            g2.drawRoundRect(cardX, cardY, cardW, cardH, 20, 20)

            // --- CALCULATIONS ---
            val effectiveData = normalizeDataWithLatest(data, currentDriverRating, currentDrPointRatio)
            val points = effectiveData.map { calculatePreciseDr(it.driver_rating, it.dr_point_ratio).toFloat() }
            val latestEntry = effectiveData.last()
            val activeRating = currentDriverRating ?: latestEntry.driver_rating
            // toInt truncates the float, which is lossless here because calculatePreciseDr yields
            // whole numbers, as its use as a List<Int> in formatProgressMarkdownTable shows.
            val latestDr = points.last().toInt()
            val firstDr = points.firstOrNull()?.toInt() ?: latestDr
            val periodDelta = latestDr - firstDr
            // A delta of exactly zero counts as positive, so an unchanged period shows a green up
            // arrow with +0.
            val isPositive = periodDelta >= 0

            val (floorDr, ceilDr) = getTierBoundaries(activeRating)
            // Progress is the share of the tier span already covered, clamped to 0..1: with floor
            // 1000, ceiling 3000 and latest 2500 it is 1500 / 2000 = 0.75. coerceAtLeast(1)
            // prevents division by zero if floor and ceiling are equal.
            val rawProgressToNext = ((latestDr - floorDr).toFloat() / (ceilDr - floorDr).coerceAtLeast(1)).coerceIn(0f, 1f)

            // Y-axis boundaries
            val dataMin = points.minOrNull() ?: floorDr.toFloat()
            val dataMax = points.maxOrNull() ?: ceilDr.toFloat()
            val dataRange = (dataMax - dataMin).coerceAtLeast(0f)
            // The visible span is at least 400 points, so a flat history still gets a readable
            // axis instead of a zero-height one.
            val effectiveRange = maxOf(dataRange, 400f)
            // Padding is 18% of the span on each side: for points 3000..3200 the range 200 becomes
            // 400, padding is 72, and the axis runs from 2928 to 3272.
            val padding = (effectiveRange * 0.18f).coerceAtLeast(60f)
            // The lower bound never drops below zero, so the bottom padding can be smaller than
            // the top padding for low ratings.
            val displayMin = (dataMin - padding).coerceAtLeast(0f)
            val displayMax = dataMax + padding
            val range = (displayMax - displayMin).coerceAtLeast(1f)

            // --- LAYOUT SECTION 1: HEADER ---
            // Branding
            g2.color = Color(56, 189, 248) // Sky Blue
            g2.font = Font("SansSerif", Font.BOLD, 12)
            g2.drawString("PIT CREW HUB  •  GT7 DRIVER RATING PROGRESS", cardX + 24, cardY + 34)

            // Driver Nickname and Tier Tag
            g2.color = Color.WHITE
            g2.font = Font("SansSerif", Font.BOLD, 26)
            g2.drawString(driverNickname, cardX + 24, cardY + 68)

            val tierName = "Class ${mapDrLevel(activeRating)}"
            g2.font = Font("SansSerif", Font.BOLD, 13)
            val tierW = g2.fontMetrics.stringWidth(tierName)
            // The pill starts 4 px after the end of the nickname, so its width is measured with
            // the same 26 pt bold font used to draw the nickname, not with the 13 pt font now set
            // on g2.
            val pillX = cardX + 28 + g2.getFontMetrics(Font("SansSerif", Font.BOLD, 26)).stringWidth(driverNickname)
            val pillY = cardY + 48
            g2.color = Color(37, 99, 235) // Primary Blue #2563eb
            g2.fillRoundRect(pillX, pillY, tierW + 16, 24, 8, 8)
            g2.color = Color(96, 165, 250) // Blue border #60a5fa
            g2.stroke = BasicStroke(1f)
            g2.drawRoundRect(pillX, pillY, tierW + 16, 24, 8, 8)
            g2.color = Color.WHITE
            g2.drawString(tierName, pillX + 8, pillY + 17)

            // Driving Score & Change text (right aligned in header)
            val drText = "${formatPointsNumber(latestDr)} pts"
            g2.font = Font("SansSerif", Font.BOLD, 26)
            val drW = g2.fontMetrics.stringWidth(drText)
            // Right alignment: the text ends 24 px inside the card's right edge, which needs the
            // measured width of the 26 pt string.
            val statsX = cardX + cardW - 24 - drW
            g2.color = Color(96, 165, 250) // Blue #60a5fa
            g2.drawString(drText, statsX, cardY + 62)

            // Delta text
            val pct = if (firstDr > 0) (abs(periodDelta).toFloat() / firstDr.toFloat()) * 100f else 0f
            val pctStr = ((pct * 10).roundToInt() / 10f).toString()
            val changeText = if (isPositive) {
                "▲ +${formatPointsNumber(periodDelta)} ($pctStr%)"
            } else {
                "▼ ${formatPointsNumber(periodDelta)} ($pctStr%)"
            }
            g2.font = Font("SansSerif", Font.BOLD, 13)
            val changeW = g2.fontMetrics.stringWidth(changeText)
            g2.color = if (isPositive) Color(16, 185, 129) else Color(239, 68, 68) // Emerald or Red
            g2.drawString(changeText, cardX + cardW - 24 - changeW, cardY + 84)

            // Stats Row (SR and Timeframe)
            val displaySR = currentSafetyRating ?: "S"
            val srText = "Safety Rating: SR $displaySR"
            g2.font = Font("SansSerif", Font.PLAIN, 12)
            g2.color = Color(148, 163, 184) // Slate-400
            g2.drawString(srText, cardX + 24, cardY + 92)

            val formattedRange = selectedRange.uppercase()
            val tfText = "Timeframe: $formattedRange"
            g2.drawString(tfText, cardX + 180, cardY + 92)

            // --- LAYOUT SECTION 2: PROGRESSION BAR ---
            val barX = cardX + 24
            val barY = cardY + 106
            val barW = cardW - 48
            val barH = 6

            // Tier track background (#0f172a)
            g2.color = Color(15, 23, 42)
            g2.fillRoundRect(barX, barY, barW, barH, 4, 4)

            // Progress
            val progW = (barW * rawProgressToNext).toInt().coerceIn(0, barW)
            if (progW > 0) {
                // Gradient from blue-600 to sky-400
                val gp = GradientPaint(barX.toFloat(), barY.toFloat(), Color(37, 99, 235), (barX + progW).toFloat(), barY.toFloat(), Color(56, 189, 248))
                g2.paint = gp
                g2.fillRoundRect(barX, barY, progW, barH, 4, 4)
            }

            // Progression text labels under the bar
            g2.font = Font("SansSerif", Font.PLAIN, 11)
            g2.color = Color(148, 163, 184) // Slate-400
            g2.drawString("Floor: ${formatPointsNumber(floorDr)} pts", barX, barY + 20)

            val progPctStr = "${(rawProgressToNext * 100).toInt()}% of Class Completed"
            val progW2 = g2.fontMetrics.stringWidth(progPctStr)
            g2.color = Color(96, 165, 250) // Blue #60a5fa
            // The percentage label is centred under the bar, between the left-aligned floor label
            // and the right-aligned ceiling label.
            g2.drawString(progPctStr, barX + (barW - progW2) / 2, barY + 20)

            val ceilText = "Ceiling: ${formatPointsNumber(ceilDr)} pts"
            val ceilW = g2.fontMetrics.stringWidth(ceilText)
            g2.color = Color(148, 163, 184) // Slate-400
            g2.drawString(ceilText, cardX + cardW - 24 - ceilW, barY + 20)

            // --- LAYOUT SECTION 3: CHART AREA GRID & PATH ---
            val plotX = cardX + 90
            val plotY = barY + 36
            // The plot starts 90 px into the card, leaving room for the y-axis labels drawn to its
            // left. Its bottom stops 52 px above the card bottom, leaving room for date labels and
            // the footer.
            val plotW = (cardX + cardW - 40) - plotX // leaves room for axis labels
            val plotH = (cardY + cardH - 52) - plotY

            // Plot backdrop inside the chart card
            g2.color = Color(15, 23, 42)
            g2.fillRoundRect(plotX - 10, plotY - 10, plotW + 20, plotH + 20, 10, 10)
            g2.color = Color(30, 41, 59)
            g2.stroke = BasicStroke(1f)
            g2.drawRoundRect(plotX - 10, plotY - 10, plotW + 20, plotH + 20, 10, 10)

            // Helper functions to map points
            fun getYForVal(v: Float): Float {
                val clamped = v.coerceIn(displayMin, displayMax)
                val ratio = (clamped - displayMin) / range
                return plotY + plotH - (ratio * plotH)
            }

            fun getXForIdx(idx: Int): Float {
                // Spreads entries evenly across the plot width by index, not by date: with 5
                // entries, index 2 sits at half the width. A single entry is centred.
                if (effectiveData.size <= 1) return (plotX + plotW / 2).toFloat()
                val ratio = idx.toFloat() / (effectiveData.size - 1).toFloat()
                return plotX + (ratio * plotW)
            }

            // Draw horizontal grid lines (Y-Axis)
            val horizontalLines = 4
            val dashedStroke = BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(4f, 4f), 0f)
            g2.font = Font("SansSerif", Font.PLAIN, 10)
            // The inclusive range draws 5 lines, for the bottom, three inner quarters and the top.
            // Labels are truncated toward zero before formatting.
            for (i in 0..horizontalLines) {
                val valAtI = displayMin + (i.toFloat() / horizontalLines) * range
                val yPos = getYForVal(valAtI)

                // Draw dashed grid line
                g2.stroke = dashedStroke
                g2.color = Color(51, 65, 85, 120)
                g2.drawLine(plotX, yPos.toInt(), plotX + plotW, yPos.toInt())

                // Draw label point value
                val label = formatPointsNumber(valAtI.toInt())
                val labelW = g2.fontMetrics.stringWidth(label)
                g2.color = Color(148, 163, 184) // Slate-400
                g2.drawString(label, plotX - labelW - 14, (yPos + 4).toInt())
            }

            // Draw vertical grid lines and dates (X-Axis)
            val verticalLines = if (effectiveData.size < 6) effectiveData.size else 6
            for (i in 0 until verticalLines) {
                // Spreads at most 6 date ticks over the entries by integer division: for 10
                // entries the ticks fall on indices 0, 1, 3, 5, 7, 9. With fewer than 6 entries
                // each entry gets its own tick.
                val dataIdx = if (verticalLines <= 1) 0 else ((i * (effectiveData.size - 1)) / (verticalLines - 1)).coerceIn(0, effectiveData.size - 1)
                val xPos = getXForIdx(dataIdx)

                // Draw vertical dashed line
                g2.stroke = dashedStroke
                g2.color = Color(51, 65, 85, 80)
                g2.drawLine(xPos.toInt(), plotY, xPos.toInt(), plotY + plotH)

                // Draw x-axis date
                val rawDate = effectiveData[dataIdx].date
                val formattedDate = SettingsManager.formatDate(rawDate, measurementSystem)
                val dateW = g2.fontMetrics.stringWidth(formattedDate)
                g2.color = Color(148, 163, 184) // Slate-400
                g2.drawString(formattedDate, (xPos - dateW / 2).toInt(), plotY + plotH + 16)
            }

            // Draw line paths and fill areas
            if (effectiveData.size > 1) {
                val linePath = Path2D.Float()
                val fillPath = Path2D.Float()

                // Pixel positions are collected once and reused for the markers and for
                // drawMilestoneTag, which indexes this list with the same indices as
                // effectiveData.
                val visibleScatterPoints = mutableListOf<Point2D>()

                effectiveData.forEachIndexed { idx, item ->
                    val drVal = calculatePreciseDr(item.driver_rating, item.dr_point_ratio).toFloat()
                    val xPos = getXForIdx(idx)
                    val yPos = getYForVal(drVal)
                    visibleScatterPoints.add(Point2D(xPos, yPos))

                    if (idx == 0) {
                        linePath.moveTo(xPos, yPos)
                        // The fill outline starts on the plot baseline under the first point, so
                        // the area below the line becomes a closed shape once it drops back to the
                        // baseline under the last point.
                        fillPath.moveTo(xPos, plotY + plotH.toFloat()) // start from bottom
                        fillPath.lineTo(xPos, yPos)
                    } else {
                        linePath.lineTo(xPos, yPos)
                        fillPath.lineTo(xPos, yPos)
                    }
                }

                // Close fill path shape at baseline
                fillPath.lineTo(visibleScatterPoints.last().x, plotY + plotH.toFloat())
                fillPath.closePath()

                // Fill with gradient (sky-400 at alpha 70 on top, nearly transparent at the bottom)
                val fillGp = GradientPaint(0f, plotY.toFloat(), Color(56, 189, 248, 70), 0f, (plotY + plotH).toFloat(), Color(56, 189, 248, 2))
                g2.paint = fillGp
                g2.fill(fillPath)

                // Draw sequence path with round caps and joins
                g2.color = Color(56, 189, 248) // Sky Blue
                g2.stroke = BasicStroke(3.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                // The line is stroked after the area fill so that the gradient does not tint it.
                g2.draw(linePath)

                // Render scatter markers
                visibleScatterPoints.forEachIndexed { idx, pt ->
                    val isLatest = idx == visibleScatterPoints.size - 1

                    // Only the last point gets the three-layer glow marker; all earlier points use
                    // the smaller hollow marker.
                    if (isLatest) {
                        // Highlight dot for latest marker
                        g2.color = Color(56, 189, 248, 80) // Glow ring
                        g2.fillOval((pt.x - 10).toInt(), (pt.y - 10).toInt(), 20, 20)
                        g2.color = Color(56, 189, 248)
                        g2.fillOval((pt.x - 6).toInt(), (pt.y - 6).toInt(), 12, 12)
                        g2.color = Color.WHITE
                        g2.fillOval((pt.x - 3).toInt(), (pt.y - 3).toInt(), 6, 6)
                    } else {
                        // Smaller standard sequence points
                        g2.color = Color(96, 165, 250) // matching blue-400
                        g2.fillOval((pt.x - 5).toInt(), (pt.y - 5).toInt(), 10, 10)
                        g2.color = Color(15, 23, 42) // matching panel background for center cutout
                        // The inner dot in the panel colour makes the marker look hollow.
                        g2.fillOval((pt.x - 2.5f).toInt(), (pt.y - 2.5f).toInt(), 5, 5)
                    }
                }

                // Render labels for peak, low, start, and last points inside the chart
                val maxDr = points.maxOrNull() ?: 0f
                val minDr = points.minOrNull() ?: 0f
                // indexOf returns the first occurrence, so on ties the earliest peak or low gets
                // the call-out.
                val peakIdx = points.indexOf(maxDr)
                val lowIdx = points.indexOf(minDr)
                val lastIdx = effectiveData.size - 1

                // Peak point call-out
                if (peakIdx >= 0 && maxDr != minDr) {
                    val title = when {
                        peakIdx == lastIdx -> "▲ PEAK (LATEST):"
                        peakIdx == 0 -> "▲ PEAK (START):"
                        else -> "▲ PEAK:"
                    }
                    drawMilestoneTag(
                        g2, effectiveData, visibleScatterPoints, peakIdx, title,
                        Color(69, 26, 3, 240), Color(245, 158, 11), Color(251, 191, 36), true,
                        plotX, plotY, plotW, plotH, measurementSystem
                    )
                }

                // Low point call-out
                if (lowIdx >= 0 && minDr != maxDr) {
                    val title = when {
                        lowIdx == lastIdx -> "▼ LOW (LATEST):"
                        lowIdx == 0 -> "▼ LOW (START):"
                        else -> "▼ LOW:"
                    }
                    drawMilestoneTag(
                        g2, effectiveData, visibleScatterPoints, lowIdx, title,
                        Color(15, 23, 42, 240), Color(71, 85, 105), Color(148, 163, 184), false,
                        plotX, plotY, plotW, plotH, measurementSystem
                    )
                }

                // Start point call-out if neither peak nor low is the start point
                if (maxDr == minDr || (peakIdx != 0 && lowIdx != 0)) {
                    drawMilestoneTag(
                        g2, effectiveData, visibleScatterPoints, 0, "START:",
                        Color(15, 23, 42, 240), Color(59, 130, 246), Color(147, 197, 253), true,
                        plotX, plotY, plotW, plotH, measurementSystem
                    )
                }

                // Latest point call-out if neither peak nor low is the latest point
                if (lastIdx != peakIdx && lastIdx != lowIdx) {
                    drawMilestoneTag(
                        g2, effectiveData, visibleScatterPoints, lastIdx, "LATEST:",
                        Color(8, 47, 73, 240), Color(56, 189, 248), Color(186, 230, 253), true,
                        plotX, plotY, plotW, plotH, measurementSystem
                    )
                }
            } else if (effectiveData.size == 1) {
                // Single point fallback
                val singlePointX = (plotX + plotW / 2).toFloat()
                // A single entry has no line or area; it is drawn centred with a larger marker and
                // a rating label 20 px above it.
                val singlePointY = getYForVal(points[0])

                g2.color = Color(56, 189, 248, 80)
                g2.fillOval((singlePointX - 14).toInt(), (singlePointY - 14).toInt(), 28, 28)
                g2.color = Color(56, 189, 248)
                g2.fillOval((singlePointX - 8).toInt(), (singlePointY - 8).toInt(), 16, 16)
                g2.color = Color.WHITE
                g2.fillOval((singlePointX - 3).toInt(), (singlePointY - 3).toInt(), 6, 6)

                // Rating call-out above the single point
                val text = "RATING: ${formatPointsNumber(points[0].toInt())} pts"
                g2.font = Font("SansSerif", Font.BOLD, 12)
                val tW = g2.fontMetrics.stringWidth(text)
                g2.color = Color.WHITE
                g2.drawString(text, (singlePointX - tW / 2).toInt(), (singlePointY - 20).toInt())
            }

            // --- LAYOUT SECTION 4: FOOTER BRANDING ---
            g2.font = Font("SansSerif", Font.PLAIN, 10)
            g2.color = Color(100, 116, 139) // Slate-500
            g2.drawString("Shared via Pit Crew Hub  •  https://dr-charts.example", cardX + 24, cardY + cardH - 12)

        } finally {
            g2.dispose()
        }

        val baos = ByteArrayOutputStream()
        // Encoding happens after dispose, which is allowed because dispose releases only the
        // Graphics2D and not the image pixels.
        ImageIO.write(img, "PNG", baos)
        return baos.toByteArray()
    }

    /**
     * Copies the drawn chart onto the system clipboard as an image.
     * On macOS osascript is tried first; otherwise, or if it fails, the AWT clipboard is used.
     */
    fun copyImageToClipboard(imageBytes: ByteArray): Boolean {
        // The os.name property decides whether the osascript route is tried; a missing property
        // becomes an empty string and skips it.
        val os = System.getProperty("os.name", "").lowercase()
        if (os.contains("mac")) {
            try {
                // osascript reads the image from a file path, so the bytes are first written to a
                // temporary file.
                val tempFile = File.createTempFile("pitcrew_dr_chart_", ".png")
                tempFile.writeBytes(imageBytes)
                try {
                    val script = arrayOf(
                        "osascript",
                        "-e",
                        "set the clipboard to (read (POSIX file \"${tempFile.absolutePath}\") as «class PNGf»)"
                    )
                    val process = ProcessBuilder(*script).start()
                    // The script may run for at most 3 seconds; if it has not finished, it is
                    // killed and treated as a failure.
                    val exited = process.waitFor(3, TimeUnit.SECONDS)
                    if (!exited) {
                        process.destroyForcibly()
                    }
                    // true is returned only after a clean zero exit. A timeout, a non-zero exit or
                    // any exception falls through to the AWT clipboard below.
                    if (exited && process.exitValue() == 0) {
                        return true
                    }
                } finally {
                    // The temporary file is deleted whether or not the script succeeded, and
                    // before the AWT fallback runs.
                    tempFile.delete()
                }
            } catch (e: Exception) {
                println("DrChart: Error copying image via osascript: ${e.message}")
            }
        }

        return try {
            // ImageIO.read returns null for bytes it cannot decode, which ends the copy with false
            // instead of throwing.
            val bufferedImage = ImageIO.read(ByteArrayInputStream(imageBytes)) ?: return false

            // Convert to TYPE_INT_RGB, dropping the alpha channel
            val rgbImage = BufferedImage(bufferedImage.width, bufferedImage.height, BufferedImage.TYPE_INT_RGB)
            val g = rgbImage.createGraphics()
            g.drawImage(bufferedImage, 0, 0, null)
            g.dispose()

            // Prepare data flavors
            val pngFlavor = try {
                // A DataFlavor built from a MIME type without a class parameter uses InputStream
                // as its representation class, which is why getTransferData returns a stream for
                // it. If construction throws, only the plain image flavor is offered.
                DataFlavor("image/png", "PNG Image")
            } catch (e: Exception) {
                null
            }

            // The transferable is created on the fly; the image flavor is listed first, so it is
            // the preferred choice for paste targets.
            val transferable = object : Transferable {
                override fun getTransferDataFlavors(): Array<DataFlavor> {
                    return if (pngFlavor != null) {
                        arrayOf(DataFlavor.imageFlavor, pngFlavor)
                    } else {
                        arrayOf(DataFlavor.imageFlavor)
                    }
                }

                override fun isDataFlavorSupported(flavor: DataFlavor): Boolean {
                    return flavor == DataFlavor.imageFlavor || (pngFlavor != null && flavor == pngFlavor)
                }

                override fun getTransferData(flavor: DataFlavor): Any {
                    return if (flavor == DataFlavor.imageFlavor) {
                        rgbImage
                    } else if (pngFlavor != null && flavor == pngFlavor) {
                        // Each request gets a new stream over the same bytes, so repeated pastes
                        // do not share a consumed stream.
                        ByteArrayInputStream(imageBytes)
                    } else {
                        throw UnsupportedFlavorException(flavor)
                    }
                }
            }

            val toolkit = Toolkit.getDefaultToolkit()
            // With a null owner, nothing is told when another program replaces the clipboard
            // contents. true means the contents were set, not that a paste succeeded.
            toolkit.systemClipboard.setContents(transferable, null)
            true
        } catch (e: Exception) {
            println("DrChart: Error copying image to AWT clipboard: ${e.message}")
            false
        }
    }

    private fun drawMilestoneTag(
        g2: Graphics2D,
        effectiveData: List<SonyAuthService.StatEntry>,
        points: List<Point2D>,
        idx: Int,
        title: String,
        bgColor: Color,
        borderColor: Color,
        textColor: Color,
        above: Boolean,
        plotX: Int,
        plotY: Int,
        plotW: Int,
        plotH: Int,
        measurementSystem: MeasurementSystem
    ) {
        // The index must be valid for effectiveData; points is assumed to have the same length,
        // because both come from the same loop.
        if (idx !in effectiveData.indices) return
        val pt = points[idx]
        val entry = effectiveData[idx]

        val drVal = calculatePreciseDr(entry.driver_rating, entry.dr_point_ratio)
        val dateStr = SettingsManager.formatDate(entry.date, measurementSystem)
        val mainLabel = "$title ${formatPointsNumber(drVal)} pts"

        g2.font = Font("SansSerif", Font.BOLD, 10)
        val mainW = g2.fontMetrics.stringWidth(mainLabel)
        g2.font = Font("SansSerif", Font.PLAIN, 9)
        val dateW = g2.fontMetrics.stringWidth(dateStr)

        // The box is as wide as the wider of its two text lines plus 7 px of padding on each side,
        // and is always 30 px tall.
        val tW = maxOf(mainW, dateW) + 14
        val tH = 30

        var tX = pt.x - tW / 2
        // The box is centred on the point, then shifted horizontally so it stays inside the plot
        // when the point is near the left or right edge.
        tX = tX.coerceIn(plotX.toFloat(), (plotX + plotW - tW).toFloat())
        // Tags drawn "above" sit 8 px over the point with their top clamped to the plot top; the
        // others sit 8 px below with their bottom clamped to the plot bottom.
        val tY = if (above) (pt.y - tH - 8).coerceAtLeast(plotY.toFloat()) else (pt.y + 8).coerceAtMost((plotY + plotH - tH).toFloat())

        // Background pill
        g2.color = bgColor
        g2.fill(RoundRectangle2D.Float(tX, tY, tW.toFloat(), tH.toFloat(), 6f, 6f))
        g2.color = borderColor
        g2.stroke = BasicStroke(1f)
        g2.draw(RoundRectangle2D.Float(tX, tY, tW.toFloat(), tH.toFloat(), 6f, 6f))

        // Text
        g2.color = textColor
        g2.font = Font("SansSerif", Font.BOLD, 10)
        // Baselines at 13 and 25 px put the bold title line and the smaller date line inside the
        // 30 px box.
        g2.drawString(mainLabel, tX + 7, tY + 13)

        g2.color = Color(203, 213, 225) // Slate-300
        g2.font = Font("SansSerif", Font.PLAIN, 9)
        g2.drawString(dateStr, tX + 7, tY + 25)
    }

    /**
     * Holds a marker position in pixel coordinates, as computed by getXForIdx and getYForVal.
     */
    private data class Point2D(val x: Float, val y: Float)
}


/**
 * Makes the final entry agree with the live rating when both current values are given. Otherwise
 * it returns the list unchanged, which is also the case for an empty list.
 */
fun normalizeDataWithLatest(
    data: List<StatEntry>,
    currentDriverRating: Int?,
    currentDrPointRatio: Float?
): List<StatEntry> {
    if (data.isEmpty() || currentDriverRating == null || currentDrPointRatio == null) return data
    val calculatedLatest = calculatePreciseDr(currentDriverRating, currentDrPointRatio)
    val last = data.last()
    val lastPrecise = calculatePreciseDr(last.driver_rating, last.dr_point_ratio)
    // The last entry is replaced when either its point value or its class rating differs from the
    // live pair, so a change in just one of them still triggers the update.
    if (lastPrecise != calculatedLatest || last.driver_rating != currentDriverRating) {
        // The entry is replaced, not added, and copy keeps its date and other fields, so the list
        // length stays the same and the live value is plotted at the last recorded date.
        return data.dropLast(1) + last.copy(driver_rating = currentDriverRating, dr_point_ratio = currentDrPointRatio)
    }
    return data
}

/**
 * Chooses which indices to print as table rows and which to tag, returning sorted indices plus
 * labels only for start, latest, peak and low. Start and latest are always included, as are the
 * first occurrences of the minimum and maximum unless all values are equal.
 */
fun computeSampledIndicesWithBenchmarks(points: List<Int>, maxRows: Int = 12): Pair<List<Int>, Map<Int, String>> {
    val n = points.size
    if (n == 0) return emptyList<Int>() to emptyMap()
    if (n == 1) return listOf(0) to mapOf(0 to "LATEST")

    val minDr = points.minOrNull() ?: points.first()
    val maxDr = points.maxOrNull() ?: points.last()

    val minIdx = points.indexOf(minDr)
    val maxIdx = points.indexOf(maxDr)

    val chosenIndices = mutableSetOf<Int>()
    chosenIndices.add(0)
    chosenIndices.add(n - 1)

    if (minDr != maxDr) {
        chosenIndices.add(minIdx)
        chosenIndices.add(maxIdx)
    }

    // Short histories print every row; longer ones get turning points plus evenly spaced samples,
    // so the row count can exceed maxRows when there are many large turns.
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
            // A turning point is kept only if it moved at least 200 points from the point just
            // before it; its distance to the next point is not checked.
            if ((isLocalMin || isLocalMax) && kotlin.math.abs(curr - prev) >= 200) {
                chosenIndices.add(i)
            }
        }

        val targetCount = maxOf(4, maxRows - 2)
        for (step in 0 until targetCount) {
            // Samples are spaced evenly by index: with 31 points and maxRows 12 there are 10
            // samples at 0, 3, 7, 10, 13, 17, 20, 23, 27, 30. The set drops duplicates that
            // overlap other chosen indices.
            val sampleIdx = ((step.toDouble() / (targetCount - 1)) * (n - 1)).roundToInt()
            chosenIndices.add(sampleIdx)
        }
    }

    // Sorting restores chronological order, because the set was filled in no particular order.
    val sortedIndices = chosenIndices.sorted()
    val labels = mutableMapOf<Int, String>()
    for (idx in sortedIndices) {
        val isStart = (idx == 0)
        val isLatest = (idx == n - 1)
        val isPeak = (minDr != maxDr) && (idx == maxIdx)
        val isLow = (minDr != maxDr) && (idx == minIdx)

        // Combined labels are checked first, so an index that is both peak and latest gets one
        // merged tag rather than only the first match. Peak and low are never set when all values
        // are equal.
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

/**
 * Builds a markdown summary: a bold header with class, SR and period change, then a fenced
 * fixed-width table of sampled rows. An empty history returns a plain message instead.
 */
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
    val deltaSign = if (periodDelta >= 0) "▲ +" else "▼ "
    // The sign is written separately and the absolute value is formatted: from 2000 to 2150 the
    // line reads "▲ +150 pts (7.5%)". A drop from 2000 to 1900 reads "▼ 100 pts (5.0%)".
    val pct = if (firstDr > 0) (kotlin.math.abs(periodDelta).toFloat() / firstDr) * 100f else 0f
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
    sb.append("```\n")
    // Column widths are fixed at 10, 10, 6 and 2 characters so rows line up in the code block; the
    // separator line matches those widths.
    sb.append("Date".padEnd(10) + " | " + "DR Points".padStart(10) + " | " + "Class".padEnd(6) + " | " + "SR".padEnd(2) + " | Benchmark\n")
    sb.append("-----------+------------+--------+----+-----------------\n")

    // The same sampling and labels are produced for at most 12 base rows, plus any turning points,
    // as described in computeSampledIndicesWithBenchmarks.
    val (sampledIndices, benchmarkLabels) = computeSampledIndicesWithBenchmarks(points, 12)
    for (idx in sampledIndices) {
        val entry = effectiveData[idx]
        val entryDr = points[idx]
        val formattedDate = SettingsManager.formatDate(entry.date, measurementSystem)
        val sr = mapSrLevel(entry.safety_rating)
        val drClass = mapDrLevel(entry.driver_rating)
        val pts = formatPointsNumber(entryDr)
        val bench = benchmarkLabels[idx] ?: ""
        // padEnd and padStart only add spaces and never cut text, so a date, class or SR longer
        // than its column widens that row and breaks the alignment.
        sb.append(formattedDate.padEnd(10) + " | " + pts.padStart(10) + " | " + "DR $drClass".padEnd(6) + " | " + sr.padEnd(2) + " | " + bench + "\n")
    }
    sb.append("```\n")
    sb.append("Shared via Pit Crew Hub • https://racing-app.example")
    return sb.toString()
}
