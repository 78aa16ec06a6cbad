/*
 * Draws a driver-rating history as a 1200×675 PNG share card, and can put such a PNG on the
 * desktop clipboard. exportChartToPng paints onto one Graphics2D in a fixed order: background,
 * card, header, statistics, class progress bar, plot frame, grid, line and fill, markers,
 * milestone tags, footer. Later shapes therefore cover earlier ones. getYForVal and getXForIdx map
 * values and indices into the plot rectangle that exportChartToPng computes, and drawMilestoneTag
 * reuses those pixel positions through the Point2D list so tags sit on their markers.
 * copyImageToClipboard takes exported bytes, decodes them and offers the image as a Transferable.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.auth.SonyAuthService
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.GradientPaint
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
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Java Graphics export utility.
 * Draws PNG layout cards representing GT7 Driver Rating progressions.
 */
public object DrChartImageExporter {

    /**
     * Renders a PNG chart layout of the driver's historical Driver Rating progression.
     *
     * @return The PNG image byte array representation, or null when [data] is empty.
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
        // This guards only the raw list; the later last() calls also assume
        // normalizeDataWithLatest returns a non-empty list.
        if (data.isEmpty()) return null

        val width = 1200
        val height = 675

        // The alpha channel lets the translucent colours below blend, but the full-canvas fill
        // makes the final pixels opaque.
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g2 = image.createGraphics()

        // The finally block disposes the graphics context even if a drawing step throws; the
        // exception still propagates and no PNG is encoded.
        try {
            // Enable high-quality rendering/anti-aliasing
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)

            // 1. Draw Background (Dark Slate theme)
            g2.color = Color(0x0b, 0x13, 0x2b)
            g2.fillRect(0, 0, width, height)

            g2.color = Color(0x18, 0x26, 0x44)
            g2.stroke = BasicStroke(1f)
            // The border is inset 8px, so it spans x 8 to 1192 and y 8 to 667.
            g2.drawRect(8, 8, width - 16, height - 16)

            // 2. Draw Card Background
            val cardX = 24
            // The card is 1152×635 at (24,20), inset 24px left and right and 20px top and bottom;
            // every later position is measured from these four values.
            val cardY = 20
            val cardW = width - 48
            val cardH = height - 40

            g2.color = Color(30, 41, 59) // slate-800
            g2.fillRoundRect(cardX, cardY, cardW, cardH, 20, 20)

            g2.color = Color(51, 65, 85) // slate-700
            g2.stroke = BasicStroke(1.5f)
            g2.drawRoundRect(cardX, cardY, cardW, cardH, 20, 20)

            // 3. Process Data values
            val effectiveData = normalizeDataWithLatest(data, currentDriverRating, currentDrPointRatio)
            // points lines up index for index with effectiveData, which the plotting and the
            // milestone tags rely on.
            val points = effectiveData.map { calculatePreciseDr(it.driver_rating, it.dr_point_ratio).toFloat() }
            val latestEntry = effectiveData.last()
            // The caller's current rating wins over the last entry's. It only picks the class name
            // and tier bounds; latestDr still comes from the series.
            val activeRating = currentDriverRating ?: latestEntry.driver_rating
            // toInt truncates, so a precise value of 4321.9 is shown as 4321.
            val latestDr = points.last().toInt()
            val firstDr = points.firstOrNull()?.toInt() ?: latestDr
            val periodDelta = latestDr - firstDr
            val isPositive = periodDelta >= 0

            val tierBoundaries = getTierBoundaries(activeRating)
            val tierLower = tierBoundaries.first
            val tierUpper = tierBoundaries.second
            // Forcing a span of at least 1 avoids division by zero when both bounds are equal.
            // Example: bounds 3000..5000 and latestDr 4000 give 1000/2000 = 0.5, a half-filled bar
            // labelled 50%.
            val tierSpan = (tierUpper - tierLower).coerceAtLeast(1)
            val tierFraction = ((latestDr - tierLower).toFloat() / tierSpan.toFloat()).coerceIn(0f, 1f)

            val dataMin = points.minOrNull() ?: tierLower.toFloat()
            val dataMax = points.maxOrNull() ?: tierUpper.toFloat()
            val dataSpan = (dataMax - dataMin).coerceAtLeast(0f)
            // Narrow series are padded as if they spanned 400 points. Example: data 4000..4100
            // gives padding 72, display 3928..4172, range 244. A flat series at 4000 still gets
            // range 144 rather than zero.
            val effectiveSpan = if (dataSpan < 400f) 400f else dataSpan
            val vPadding = (effectiveSpan * 0.18f).coerceAtLeast(60f)
            // Only the lower edge is clamped at 0, so the padding can become lopsided near zero.
            val displayMin = (dataMin - vPadding).coerceAtLeast(0f)
            val displayMax = (dataMax + vPadding)
            val range = (displayMax - displayMin).coerceAtLeast(1f)

            // 4. Draw Top Header Left
            g2.color = Color(56, 189, 248) // cyan-400
            g2.font = Font("SansSerif", Font.BOLD, 12)
            g2.drawString("PIT CREW HUB  •  GT7 DRIVER RATING PROGRESS", cardX + 24, cardY + 34)

            g2.color = Color.WHITE
            g2.font = Font("SansSerif", Font.BOLD, 26)
            g2.drawString(driverNickname, cardX + 24, cardY + 68)

            // Class chip sub-text
            val tierName = "Class " + mapDrLevel(activeRating)
            g2.font = Font("SansSerif", Font.BOLD, 13)
            val tierMetrics = g2.fontMetrics
            val tierTextW = tierMetrics.stringWidth(tierName)
            // The nickname was drawn in the 26pt font but the current font is already 13pt, so it
            // is re-measured in 26pt to place the pill 4px after the name.
            val tierPillX = cardX + 28 + g2.getFontMetrics(Font("SansSerif", Font.BOLD, 26)).stringWidth(driverNickname)
            val tierPillY = cardY + 48

            g2.color = Color(37, 99, 235) // blue-600
            g2.fillRoundRect(tierPillX, tierPillY, tierTextW + 16, 24, 8, 8)
            g2.color = Color(96, 165, 250) // blue-400
            g2.stroke = BasicStroke(1f)
            g2.drawRoundRect(tierPillX, tierPillY, tierTextW + 16, 24, 8, 8)
            g2.color = Color.WHITE
            g2.drawString(tierName, tierPillX + 8, tierPillY + 17)

            // 5. Draw Top Header Right Statistics
            val drStr = formatPointsNumber(latestDr) + " pts"
            g2.font = Font("SansSerif", Font.BOLD, 26)
            val drMetrics = g2.fontMetrics
            val drW = drMetrics.stringWidth(drStr)
            // Right-aligns the text so its end sits 24px inside the card's right edge, at x 1152.
            val rightStatsX = cardX + cardW - 24 - drW

            g2.color = Color(96, 165, 250) // blue-400
            g2.drawString(drStr, rightStatsX, cardY + 62)

            // Delta stats
            val pct = if (firstDr > 0) (abs(periodDelta).toFloat() / firstDr.toFloat()) * 100f else 0f
            // Rounds to one decimal: 2.345 becomes 23 and then 2.3. The result stays a Float, so a
            // whole value prints as "5.0".
            val pctStr = (pct * 10).roundToInt() / 10f // 1 decimal place
            // A zero delta counts as positive and shows "▲ +". The negative branch adds no sign
            // itself and passes the negative delta to formatPointsNumber.
            val deltaStr = if (isPositive) {
                "▲ +" + formatPointsNumber(periodDelta) + " (" + pctStr + "%)"
            } else {
                "▼ " + formatPointsNumber(periodDelta) + " (" + pctStr + "%)"
            }

            g2.font = Font("SansSerif", Font.BOLD, 13)
            val deltaMetrics = g2.fontMetrics
            val deltaW = deltaMetrics.stringWidth(deltaStr)

            g2.color = if (isPositive) Color(16, 185, 129) else Color(239, 68, 68) // emerald-500 : red-500
            g2.drawString(deltaStr, cardX + cardW - 24 - deltaW, cardY + 84)

            // Tag stats sub-text (Safety, Range)
            val s = currentSafetyRating ?: "S"
            val srStr = "Safety Rating: SR $s"
            g2.font = Font("SansSerif", Font.PLAIN, 12)
            g2.color = Color(148, 163, 184) // slate-400
            g2.drawString(srStr, cardX + 24, cardY + 92)

            val rangeStr = "Timeframe: ${selectedRange.uppercase()}"
            // The timeframe starts at a fixed 180px offset; it is not measured against the width
            // of the safety text.
            g2.drawString(rangeStr, cardX + 180, cardY + 92)

            // 6. Progress bar within the current class
            val barY = cardY + 106
            val barW = cardW - 48
            val barH = 6

            g2.color = Color(15, 23, 42) // slate-900
            g2.fillRoundRect(cardX + 24, barY, barW, barH, 4, 4)

            // Example: barW is 1104, so a fraction of 0.5 fills 552px. At 0 the fill is skipped,
            // so the gradient's two anchor points never coincide.
            val fillW = (barW * tierFraction).toInt().coerceIn(0, barW)
            if (fillW > 0) {
                val grad = GradientPaint(
                    (cardX + 24).toFloat(), barY.toFloat(), Color(37, 99, 235),
                    (cardX + 24 + fillW).toFloat(), barY.toFloat(), Color(56, 189, 248)
                )
                // Setting paint replaces the colour; the next g2.color assignment switches back to
                // a solid paint.
                g2.paint = grad
                g2.fillRoundRect(cardX + 24, barY, fillW, barH, 4, 4)
            }

            // Sub text below progress bar
            g2.font = Font("SansSerif", Font.PLAIN, 11)
            g2.color = Color(148, 163, 184)
            g2.drawString("Floor: " + formatPointsNumber(tierLower) + " pts", cardX + 24, barY + 20)

            val progPctStr = "${(tierFraction * 100).toInt()}% of Class Completed"
            val progPctW = g2.fontMetrics.stringWidth(progPctStr)
            g2.color = Color(96, 165, 250) // blue-400
            // Centred over the bar, between the floor and ceiling labels.
            g2.drawString(progPctStr, cardX + 24 + (barW - progPctW) / 2, barY + 20)

            val ceilStr = "Ceiling: " + formatPointsNumber(tierUpper) + " pts"
            val ceilW = g2.fontMetrics.stringWidth(ceilStr)
            g2.color = Color(148, 163, 184)
            g2.drawString(ceilStr, cardX + cardW - 24 - ceilW, barY + 20)

            // 7. Dashed Chart Render Area
            val plotLeft = cardX + 90
            val plotRight = cardX + cardW - 40
            val plotTop = barY + 36
            val plotBottom = cardY + cardH - 52
            val plotW = plotRight - plotLeft
            val plotH = plotBottom - plotTop

            // Plot background
            g2.color = Color(15, 23, 42) // slate-900
            // The backdrop reaches 10px past the plot on every side, so edge markers and the thick
            // line stay on the dark area.
            g2.fillRoundRect(plotLeft - 10, plotTop - 10, plotW + 20, plotH + 20, 10, 10)

            g2.color = Color(30, 41, 59) // slate-800
            g2.stroke = BasicStroke(1f)
            g2.drawRoundRect(plotLeft - 10, plotTop - 10, plotW + 20, plotH + 20, 10, 10)

            // 8. Y-Axis Horizontal Grid Lines & Numbers
            val yLines = 4
            val dashedPattern = floatArrayOf(4f, 4f)
            val dashedStroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dashedPattern, 0f)

            g2.font = Font("SansSerif", Font.PLAIN, 10)
            // The loop is inclusive, so it draws five lines from displayMin to displayMax. With
            // display 3928..4172 the labels are 3928, 3989, 4050, 4111 and 4172.
            for (i in 0..yLines) {
                val lineVal = displayMin + (i.toFloat() / yLines) * range
                val lineY = getYForVal(displayMin, displayMax, range, plotBottom, plotH, lineVal)

                g2.stroke = dashedStroke
                g2.color = Color(51, 65, 85, 120) // transparent slate-700
                g2.drawLine(plotLeft, lineY.toInt(), plotRight, lineY.toInt())

                val label = formatPointsNumber(lineVal.toInt())
                val lblW = g2.fontMetrics.stringWidth(label)
                g2.color = Color(148, 163, 184) // slate-400
                // Labels are right-aligned 14px left of the plot, and the +4 baseline shift
                // roughly centres the text on its line.
                g2.drawString(label, plotLeft - lblW - 14, (lineY + 4).toInt())
            }

            // 9. X-Axis Vertical Grid Lines & Dates
            val tickCount = if (effectiveData.size < 6) effectiveData.size else 6
            for (i in 0 until tickCount) {
                // Spreads ticks from the first to the last entry with floored integer division.
                // Example: 10 entries and 6 ticks pick indices 0, 1, 3, 5, 7, 9.
                val sIdx = if (tickCount <= 1) 0 else (i * (effectiveData.size - 1) / (tickCount - 1)).coerceIn(0, effectiveData.size - 1)
                val tickX = getXForIdx(plotLeft, plotW, sIdx, effectiveData.size)

                g2.stroke = dashedStroke
                g2.color = Color(51, 65, 85, 80)
                g2.drawLine(tickX.toInt(), plotTop, tickX.toInt(), plotBottom)

                val formattedDate = SettingsManager.formatDate(effectiveData[sIdx].date, measurementSystem)
                val dateW = g2.fontMetrics.stringWidth(formattedDate)
                g2.color = Color(148, 163, 184) // slate-400
                // Each date is centred under its tick, 16px below the plot.
                g2.drawString(formattedDate, (tickX - dateW / 2).toInt(), plotBottom + 16)
            }

            // 10. Profile Lines and Gradient Fill
            if (effectiveData.size > 1) {
                val linePath = Path2D.Float()
                val fillPath = Path2D.Float()
                // pointCoords keeps effectiveData's order, and drawMilestoneTag indexes both lists
                // with the same idx.
                val pointCoords = mutableListOf<Point2D>()

                effectiveData.forEachIndexed { idx, entry ->
                    val dr = calculatePreciseDr(entry.driver_rating, entry.dr_point_ratio).toFloat()
                    val x = getXForIdx(plotLeft, plotW, idx, effectiveData.size)
                    val y = getYForVal(displayMin, displayMax, range, plotBottom, plotH, dr)

                    pointCoords.add(Point2D(x, y))
                    if (idx == 0) {
                        linePath.moveTo(x.toDouble(), y.toDouble())
                        // The fill outline starts on the baseline under the first point and climbs
                        // to it. It follows the line, then the closing lineTo and closePath bring
                        // it back along the baseline to enclose the area under the curve.
                        fillPath.moveTo(x.toDouble(), plotBottom.toDouble())
                        fillPath.lineTo(x.toDouble(), y.toDouble())
                    } else {
                        linePath.lineTo(x.toDouble(), y.toDouble())
                        fillPath.lineTo(x.toDouble(), y.toDouble())
                    }
                }

                fillPath.lineTo(pointCoords.last().x.toDouble(), plotBottom.toDouble())
                fillPath.closePath()

                // Draw gradient filled background curve
                val fillGrad = GradientPaint(
                    0f, plotTop.toFloat(), Color(56, 189, 248, 70),
                    0f, plotBottom.toFloat(), Color(56, 189, 248, 2)
                )
                // Both gradient anchors have x = 0, so the fill fades vertically from more opaque
                // at plotTop to nearly clear at plotBottom.
                g2.paint = fillGrad
                // The fill is painted before the line, and the line before the markers, so each
                // sits on top of the previous layer.
                g2.fill(fillPath)

                // Draw solid line profile
                g2.color = Color(56, 189, 248)
                g2.stroke = BasicStroke(3.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g2.draw(linePath)

                // Draw point coordinates
                pointCoords.forEachIndexed { idx, pt ->
                    val isLatest = idx == pointCoords.size - 1

                    // The last point gets a larger three-ring marker; the others get a ring with a
                    // dark centre.
                    if (isLatest) {
                        g2.color = Color(56, 189, 248, 80)
                        g2.fillOval((pt.x - 10).toInt(), (pt.y - 10).toInt(), 20, 20)
                        g2.color = Color(56, 189, 248)
                        g2.fillOval((pt.x - 6).toInt(), (pt.y - 6).toInt(), 12, 12)
                        g2.color = Color.WHITE
                        g2.fillOval((pt.x - 3).toInt(), (pt.y - 3).toInt(), 6, 6)
                    } else {
                        g2.color = Color(96, 165, 250) // blue-400
                        g2.fillOval((pt.x - 5).toInt(), (pt.y - 5).toInt(), 10, 10)
                        g2.color = Color(15, 23, 42) // slate-900 inner
                        g2.fillOval((pt.x - 2.5f).toInt(), (pt.y - 2.5f).toInt(), 5, 5)
                    }
                }

                // 11. Peak, Low, Start, Latest tags
                val maxVal = points.maxOrNull() ?: 0f
                val minVal = points.minOrNull() ?: 0f
                // indexOf returns the first occurrence, so on ties the earliest entry is tagged.
                val maxIdx = points.indexOf(maxVal)
                val minIdx = points.indexOf(minVal)
                val lastIdx = effectiveData.size - 1

                // A flat series, where max equals min, gets neither PEAK nor LOW. PEAK tags are
                // drawn above their point and LOW tags below (the final argument).
                if (maxIdx >= 0 && maxVal != minVal) {
                    val title = if (maxIdx == lastIdx) "▲ PEAK (LATEST):" else if (maxIdx == 0) "▲ PEAK (START):" else "▲ PEAK:"
                    drawMilestoneTag(effectiveData, pointCoords, measurementSystem, g2, plotLeft, plotRight, plotTop, plotBottom, maxIdx, title, Color(69, 26, 3, 240), Color(245, 158, 11), Color(251, 191, 36), true)
                }
                if (minIdx >= 0 && minVal != maxVal) {
                    val title = if (minIdx == lastIdx) "▼ LOW (LATEST):" else if (minIdx == 0) "▼ LOW (START):" else "▼ LOW:"
                    drawMilestoneTag(effectiveData, pointCoords, measurementSystem, g2, plotLeft, plotRight, plotTop, plotBottom, minIdx, title, Color(15, 23, 42, 240), Color(71, 85, 105), Color(148, 163, 184), false)
                }

                // A flat series has both max and min at index 0 but no peak or low tag, so it
                // gets the START tag as well as LATEST.
                if (maxVal == minVal || (maxIdx != 0 && minIdx != 0)) {
                    // When a non-flat series has its peak or low at index 0, that point already
                    // carries a "(START)" tag, so START is skipped.
                    drawMilestoneTag(effectiveData, pointCoords, measurementSystem, g2, plotLeft, plotRight, plotTop, plotBottom, 0, "START:", Color(15, 23, 42, 240), Color(59, 130, 246), Color(147, 197, 253), true)
                }
                // LATEST is drawn only if the last point carries no PEAK or LOW tag.
                if (lastIdx != maxIdx && lastIdx != minIdx) {
                    drawMilestoneTag(effectiveData, pointCoords, measurementSystem, g2, plotLeft, plotRight, plotTop, plotBottom, lastIdx, "LATEST:", Color(8, 47, 73, 240), Color(56, 189, 248), Color(186, 230, 253), true)
                }
            } else if (effectiveData.size == 1) {
                // Uses the same centred x that getXForIdx returns for a single entry.
                val ptX = (plotLeft + plotW / 2).toFloat()
                val ptY = getYForVal(displayMin, displayMax, range, plotBottom, plotH, points[0])

                // Draw glowing point
                g2.color = Color(56, 189, 248, 80)
                g2.fillOval((ptX - 14).toInt(), (ptY - 14).toInt(), 28, 28)
                g2.color = Color(56, 189, 248)
                g2.fillOval((ptX - 8).toInt(), (ptY - 8).toInt(), 16, 16)
                g2.color = Color.WHITE
                g2.fillOval((ptX - 3).toInt(), (ptY - 3).toInt(), 6, 6)

                // Indicate value above
                val label = "RATING: " + formatPointsNumber(points[0].toInt()) + " pts"
                g2.font = Font("SansSerif", Font.BOLD, 12)
                val lw = g2.fontMetrics.stringWidth(label)
                g2.color = Color.WHITE
                g2.drawString(label, (ptX - lw / 2).toInt(), (ptY - 20).toInt())
            }

            // 12. Footer Watermark
            g2.font = Font("SansSerif", Font.PLAIN, 10)
            g2.color = Color(100, 116, 139) // slate-500
            // The footer baseline is 12px above the card's bottom edge.
            g2.drawString("Shared via Pit Crew Hub  •  https://racing-stats.example", cardX + 24, cardY + cardH - 12)

        } finally {
            // Disposed before encoding; the BufferedImage keeps the drawn pixels.
            g2.dispose()
        }

        // Encode Image
        val baos = ByteArrayOutputStream()
        // Encoding happens after the graphics context is released. Write failures throw to the
        // caller, unlike in copyImageToClipboard.
        ImageIO.write(image, "PNG", baos)
        return baos.toByteArray()
    }

    /**
     * Parses active PNG image and copies it to Desktop System Clipboard.
     */
    fun copyImageToClipboard(imageBytes: ByteArray): Boolean {
        // Any exception becomes false, including a headless environment or an unavailable system
        // clipboard.
        return try {
            val input = ByteArrayInputStream(imageBytes)
            // ImageIO.read returns null when no reader recognises the bytes, which is reported as
            // false.
            val img = ImageIO.read(input) ?: return false

            // Only imageFlavor is offered. Asking for any other flavor throws
            // UnsupportedFlavorException, as the Transferable contract expects.
            val transferable = object : Transferable {
                override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)
                override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.imageFlavor
                override fun getTransferData(flavor: DataFlavor): Any {
                    if (flavor == DataFlavor.imageFlavor) return img
                    throw UnsupportedFlavorException(flavor)
                }
            }
            // A null owner means nothing is notified when other content later replaces this image.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(transferable, null)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Converts a rating to a pixel y, clamped to the display range. Screen y grows downward, so
     * the ratio is subtracted from plotBottom. Example: display 3928..4172, range 244, value 4050
     * gives ratio 0.5 and y = 603 − 220.5 = 382.5.
     */
    private fun getYForVal(
        displayMin: Float,
        displayMax: Float,
        range: Float,
        plotBottom: Int,
        plotH: Int,
        value: Float
    ): Float {
        val clamped = value.coerceIn(displayMin, displayMax)
        val ratio = (clamped - displayMin) / range
        return plotBottom - ratio * plotH
    }

    /**
     * Spaces entries evenly from plotLeft to plotRight. Example: 10 entries with plotLeft 114 and
     * plotW 1022 put index 3 at 114 + 3/9 × 1022 ≈ 454.7. A single entry goes to the centre, x
     * 625.
     */
    private fun getXForIdx(plotLeft: Int, plotW: Int, index: Int, total: Int): Float {
        if (total <= 1) return (plotLeft + plotW / 2).toFloat()
        return plotLeft + (index.toFloat() / (total - 1)) * plotW
    }

    /**
     * This is a private pixel pair, not java.awt.geom.Point2D.
     */
    private data class Point2D(val x: Float, val y: Float)

    private fun drawMilestoneTag(
        effectiveData: List<SonyAuthService.StatEntry>,
        pointCoords: List<Point2D>,
        measurementSystem: MeasurementSystem,
        g2: Graphics2D,
        plotLeft: Int,
        plotRight: Int,
        plotTop: Int,
        plotBottom: Int,
        idx: Int,
        title: String,
        bgColor: Color,
        borderColor: Color,
        textColor: Color,
        above: Boolean
    ) {
        /**
         * An out-of-range index draws nothing.
         */
        if (idx < 0 || idx >= effectiveData.size) return

        val pt = pointCoords[idx]
        val entry = effectiveData[idx]
        val entryDr = calculatePreciseDr(entry.driver_rating, entry.dr_point_ratio)
        val dateStr = SettingsManager.formatDate(entry.date, measurementSystem)

        val mainLabel = "$title ${formatPointsNumber(entryDr)} pts"
        g2.font = Font("SansSerif", Font.BOLD, 10)
        /**
         * Each line is measured in the same font it is drawn with, which is why the font is
         * switched here and again below.
         */
        val mainW = g2.fontMetrics.stringWidth(mainLabel)

        g2.font = Font("SansSerif", Font.PLAIN, 9)
        val dateW = g2.fontMetrics.stringWidth(dateStr)

        /**
         * The tag is as wide as its longer line plus 7px padding on each side.
         */
        val tagW = kotlin.math.max(mainW, dateW) + 14
        val tagH = 30

        /**
         * Keeps the tag inside the plot horizontally. Example: a point at x 120 with tagW 100
         * would start at 70, and is moved to 114.
         */
        val tagX = (pt.x - tagW / 2).coerceIn(plotLeft.toFloat(), (plotRight - tagW).toFloat())
        /**
         * Above: the bottom edge sits 8px over the point, but the tag never rises past plotTop.
         * Below: the tag starts 8px under the point, but its bottom never passes plotBottom.
         */
        val tagY = if (above) {
            (pt.y - tagH - 8).coerceAtLeast(plotTop.toFloat())
        } else {
            (pt.y + 8).coerceAtMost((plotBottom - tagH).toFloat())
        }

        g2.color = bgColor
        g2.fill(RoundRectangle2D.Float(tagX, tagY, tagW.toFloat(), tagH.toFloat(), 6f, 6f))
        g2.color = borderColor
        g2.stroke = BasicStroke(1f)
        g2.draw(RoundRectangle2D.Float(tagX, tagY, tagW.toFloat(), tagH.toFloat(), 6f, 6f))

        g2.color = textColor
        g2.font = Font("SansSerif", Font.BOLD, 10)
        /**
         * The baselines at 13 and 25 place the two text lines inside the 30px-high tag.
         */
        g2.drawString(mainLabel, tagX + 7, tagY + 13)

        g2.color = Color(203, 213, 225) // slate-300
        g2.font = Font("SansSerif", Font.PLAIN, 9)
        g2.drawString(dateStr, tagX + 7, tagY + 25)
    }
}
