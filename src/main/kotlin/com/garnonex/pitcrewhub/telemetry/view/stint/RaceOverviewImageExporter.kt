/*
 * Renders a race summary payload into a 1200-pixel-wide PNG and can put such PNG bytes on the
 * system clipboard. exportRaceOverviewToPng works in two passes. First it wraps the notes and
 * per-stint comments with a throwaway Graphics context and adds up the exact card height. Then it
 * allocates the real image at that height and draws the header, metrics banner, strategy pills,
 * notes box, stint rows and footer from top to bottom, moving one y cursor down as it goes. The
 * height sums in the first pass and the cursor steps in the second must stay equal, or content is
 * clipped or blank space is left at the bottom. copyImageToClipboard takes the bytes that the
 * export returns, tries an osascript route on macOS, then falls back to the AWT clipboard.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

import com.garnonex.pitcrewhub.discord.ShareRaceOverviewPayload
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/**
 * Generates a self-contained PNG image of the Race Overview summary, which includes:
 * - Header, summary metrics and strategy bar
 * - Race and Quali stint breakdown rows
 */
object RaceOverviewImageExporter {

    /**
     * Scales each 0–1 float channel of a Compose color to 0–255, truncating and then clamping, so
     * 0.5 becomes 127 and any value above 1 becomes 255. When alphaOverride is given, it replaces
     * the converted alpha as is.
     */
    private fun composeColorToAwt(
        composeColor: androidx.compose.ui.graphics.Color,
        alphaOverride: Int? = null
    ): java.awt.Color {
        return java.awt.Color(
            (composeColor.red * 255).toInt().coerceIn(0, 255),
            (composeColor.green * 255).toInt().coerceIn(0, 255),
            (composeColor.blue * 255).toInt().coerceIn(0, 255),
            alphaOverride ?: (composeColor.alpha * 255).toInt().coerceIn(0, 255)
        )
    }

    /**
     * Greedy word wrap. Words are split on runs of whitespace and added to the current line while
     * its measured width stays within maxWidth; otherwise the line is closed and the word starts a
     * new one. A single word wider than maxWidth is never split and becomes a line of its own that
     * is wider than the limit. Blank input yields an empty list, which callers treat as no box to
     * draw.
     */
    private fun wrapTextLines(text: String, fm: java.awt.FontMetrics, maxWidth: Int): List<String> {
        if (text.isBlank()) return emptyList()
        val words = text.trim().split(Regex("\\s+"))
        val lines = mutableListOf<String>()
        var currentLine = StringBuilder()
        for (word in words) {
            // The first word is added without a leading space and later words are joined with one
            // space, so the measured string matches the text that is drawn.
            val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
            if (fm.stringWidth(testLine) <= maxWidth) {
                currentLine = StringBuilder(testLine)
            } else {
                // Prevents an empty line from being emitted when the very first word is already
                // too wide.
                if (currentLine.isNotEmpty()) {
                    lines.add(currentLine.toString())
                }
                currentLine = StringBuilder(word)
            }
        }
        // Adds the last partial line, which the loop itself never adds.
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine.toString())
        }
        return lines
    }

    /**
     * Measures, sizes and draws the whole overview, then encodes it as PNG bytes. Payload text is
     * drawn as given, except notes and stint comments, which are wrapped and capped at a number of
     * lines. Exceptions from drawing or encoding propagate to the caller, and the Graphics2D is
     * released either way.
     */
    fun exportRaceOverviewToPng(payload: ShareRaceOverviewPayload): ByteArray? {
        val width = 1200

        // 1. Initial temporary setup to compute text-wrapped lines
        val tempImg = java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        // A 1x1 image supplies a Graphics context only for FontMetrics, because the real image
        // size depends on how many wrapped lines there turn out to be.
        val tempG = tempImg.createGraphics()

        // The drawing pass uses this same font object, so comment lines are drawn with exactly the
        // widths they were measured with.
        val commentFont = java.awt.Font("SansSerif", java.awt.Font.ITALIC, 13)
        val commentFm = tempG.getFontMetrics(commentFont)
        // Line pitch for stint comments, used both in the height sum and when placing comment
        // lines.
        val lineH = 18

        // Reused when drawing the notes box, for the same reason as commentFont.
        val notesFont = java.awt.Font("SansSerif", java.awt.Font.ITALIC, 14)
        val notesFm = tempG.getFontMetrics(notesFont)

        val cardPadX = 24
        val innerPadX = 22
        // Usable width inside the card margin and inner padding: 1200 - 2*24 - 2*22 = 1108 pixels,
        // shared by the banner, the notes box and the stint rows.
        val contentW = width - cardPadX * 2 - innerPadX * 2

        // Wrap Race Notes
        val raceNotesLines = if (!payload.notes.isNullOrBlank()) {
            // The quote marks are added before wrapping, so their width counts toward the first
            // and last lines. Lines are limited to 1108 - 28 = 1080 pixels, at most 4 lines are
            // kept, and any text beyond them is dropped.
            val textWithQuotes = "❝ ${payload.notes.trim()} ❞"
            wrapTextLines(textWithQuotes, notesFm, contentW - 28).take(4)
        } else {
            emptyList()
        }

        // Wrap all stint comments
        val stintCommentLinesMap = payload.stints.mapIndexed { idx, stint ->
            val lines = if (!stint.comment.isNullOrBlank()) {
                // Wrapped to 1064 pixels (contentW - 44) and capped at 3 lines. The map is keyed
                // by list index, so both passes find the same lines for the same stint.
                val textWithMarker = "💬 ${stint.comment.trim()}"
                wrapTextLines(textWithMarker, commentFm, contentW - 44).take(3)
            } else {
                emptyList()
            }
            idx to lines
        }.toMap()

        // Released once measuring is done; the Font objects stay usable in the drawing pass.
        tempG.dispose()

        // 2. Compute total required height
        var requiredCardHeight = 0

        // Header
        requiredCardHeight += 22 // top padding
        // Together with the 14-pixel gap below, this equals the 78-pixel cursor step after the
        // header in the drawing pass.
        requiredCardHeight += 64 // header title & subtitle & video badge spacing
        requiredCardHeight += 14 // gap

        // Mega Metrics Panel
        requiredCardHeight += 68 // metrics banner
        requiredCardHeight += 14 // gap

        // Stint Strategy Bar
        requiredCardHeight += 38 // 38px height bar

        // Race Notes
        if (raceNotesLines.isNotEmpty()) {
            // Box height is 16 pixels of padding plus 20 per line, so 3 lines give 76 pixels; a
            // 12-pixel top margin is added on top of that.
            val boxH = 16 + (raceNotesLines.size * 20)
            requiredCardHeight += 12 + boxH // margin + dynamic box height
        }

        // Stint list
        if (payload.stints.isNotEmpty()) {
            requiredCardHeight += 16 // top divider margin
            payload.stints.forEachIndexed { idx, _ ->
                val cLines = stintCommentLinesMap[idx] ?: emptyList()
                // A stint box is 52 pixels without a comment, or 82 + 18 per comment line with one
                // (2 lines give 118), and each box adds 10 pixels of spacing. The drawing pass
                // repeats this formula, so a change here must be mirrored there.
                val stintBoxH = if (cLines.isNotEmpty()) 56 + (cLines.size * lineH + 14) + 12 else 52
                requiredCardHeight += stintBoxH + 10 // spacing between stint boxes
            }
        }

        // Example: no notes and two stints without comments give 22+64+14+68+14+38+16+2*62+28 =
        // 388 card pixels, so the image is 40+388 = 428 pixels tall.
        requiredCardHeight += 28 // bottom branding

        val cardY = 20
        // The card is inset by cardY above and below it.
        val height = cardY * 2 + requiredCardHeight

        // 3. Create actual image
        val image = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        // TYPE_INT_RGB has no alpha channel, so the translucent colors below blend onto the opaque
        // background fill and the PNG itself is not transparent.
        val g2 = image.createGraphics()

        // The finally block disposes g2 even if a draw call throws.
        try {
            g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g2.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY)

            // --- Fill base canvas background ---
            g2.color = java.awt.Color(11, 19, 43) // #0B132B
            g2.fillRect(0, 0, width, height)

            // --- Draw main dashboard card ---
            val cardX = cardPadX
            val cardW = width - cardPadX * 2
            val cardH = requiredCardHeight

            g2.color = java.awt.Color(19, 29, 49) // #131D31
            // The card is exactly requiredCardHeight tall, so everything drawn below must fit
            // within the sums made in the height pass.
            g2.fillRoundRect(cardX, cardY, cardW, cardH, 20, 20)

            g2.color = java.awt.Color(56, 189, 248, 105) // #38BDF8 with alpha
            g2.stroke = java.awt.BasicStroke(1.5f)
            // The translucent border is drawn after the fill so it sits on top of the card edge.
            g2.drawRoundRect(cardX, cardY, cardW, cardH, 20, 20)

            // --- Card Coordinates starting point ---
            var curY = cardY + 22

            // --- Header Section ---
            val leftX = cardX + innerPadX
            // Anchor for right-aligned header items, and the limit the strategy pills must not
            // cross.
            val rightEdgeX = cardX + cardW - innerPadX

            var titleStartX = leftX
            val finishPos = payload.finishPosition

            // Render Position Badge
            if (finishPos != null && finishPos > 0) {
                // Positions 1 to 3 get their own colors, and any other positive position uses
                // cyan. A null or non-positive position draws no badge and leaves the title at
                // leftX.
                val posColor = when (finishPos) {
                    1 -> java.awt.Color(245, 158, 11)   // Gold
                    2 -> java.awt.Color(148, 163, 184)  // Silver
                    3 -> java.awt.Color(205, 127, 50)   // Bronze
                    else -> java.awt.Color(56, 189, 248) // Cyan/Blue
                }
                val posText = "P$finishPos"
                g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 20)
                val fm = g2.fontMetrics

                val badgeTextWidth = fm.stringWidth(posText)
                // Adds 11 pixels of padding on each side of the text; text 30 pixels wide gives a
                // 52-pixel badge.
                val badgeW = badgeTextWidth + 22
                val badgeH = 38

                // Same hue at alpha 50, giving a tinted fill under the solid outline.
                g2.color = java.awt.Color(posColor.red, posColor.green, posColor.blue, 50)
                g2.fillRoundRect(leftX, curY + 4, badgeW, badgeH, 10, 10)

                g2.color = posColor
                g2.stroke = java.awt.BasicStroke(1.5f)
                g2.drawRoundRect(leftX, curY + 4, badgeW, badgeH, 10, 10)

                g2.drawString(posText, leftX + 11, curY + 30)

                // Moves the title and subtitle right by the badge width plus a 14-pixel gap.
                titleStartX += badgeW + 14
            }

            // Draw Title & Subtitle
            g2.color = java.awt.Color.WHITE
            g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 22)
            g2.drawString(payload.raceName, titleStartX, curY + 24)

            g2.color = java.awt.Color(56, 189, 248) // Cyan label
            g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 15)
            val subtitleStr = "${payload.trackName}  •  ${payload.carName}  •  Driver: ${payload.driverNickname}"
            g2.drawString(subtitleStr, titleStartX, curY + 48)

            // Draw Date on right side of header
            g2.font = java.awt.Font("SansSerif", java.awt.Font.PLAIN, 13)
            g2.color = java.awt.Color(255, 255, 255, 140)
            val dateW = g2.fontMetrics.stringWidth(payload.raceDate)
            // Right-aligned by subtracting the measured width from rightEdgeX, on the same
            // baseline as the title.
            g2.drawString(payload.raceDate, rightEdgeX - dateW, curY + 24)

            // Video Link
            val hasGlobalVideo = payload.videoUrl?.isNotBlank() == true
            val hasQualiVideo = payload.qualiVideoUrl?.isNotBlank() == true
            // The main video URL takes precedence over the quali one; the badge is shown only when
            // at least one of them is non-blank.
            val activeVideoSourceUrl = if (hasGlobalVideo) payload.videoUrl!!.trim()
                                       else if (hasQualiVideo) payload.qualiVideoUrl!!.trim()
                                       else null

            if (activeVideoSourceUrl != null) {
                // The dual label takes precedence over the platform labels, but the accent color
                // still follows the chosen URL, which is the main one when both exist.
                val isDual = hasGlobalVideo && hasQualiVideo
                // The host is matched as a case-insensitive substring anywhere in the URL.
                val isYouTube = activeVideoSourceUrl.contains("youtube.com", ignoreCase = true) ||
                                activeVideoSourceUrl.contains("youtu.be", ignoreCase = true)
                val isTwitch = activeVideoSourceUrl.contains("twitch.tv", ignoreCase = true)

                val vLabelText = when {
                    isDual -> "▶ Recorded Quali & Race"
                    isYouTube -> "▶ Recorded on YouTube"
                    isTwitch -> "▶ Recorded on Twitch"
                    else -> "▶ Recorded Broadcast"
                }

                val accentColor = when {
                    isYouTube -> java.awt.Color(239, 68, 68) // Red
                    isTwitch -> java.awt.Color(168, 85, 247) // Purple
                    else -> java.awt.Color(56, 189, 248) // Cyan
                }

                g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 12)
                val vFm = g2.fontMetrics
                val vTextW = vFm.stringWidth(vLabelText)
                val vPaddingX = 9
                val vBadgeW = vTextW + (vPaddingX * 2)
                val vBadgeH = 24
                // Right-aligned like the date, with its top 32 pixels below the header top.
                val vBadgeX = rightEdgeX - vBadgeW
                val vBadgeY = curY + 32

                // Draw video badge background
                g2.color = java.awt.Color(accentColor.red, accentColor.green, accentColor.blue, 45)
                g2.fillRoundRect(vBadgeX, vBadgeY, vBadgeW, vBadgeH, 8, 8)

                g2.color = java.awt.Color(accentColor.red, accentColor.green, accentColor.blue, 175)
                g2.stroke = java.awt.BasicStroke(1f)
                g2.drawRoundRect(vBadgeX, vBadgeY, vBadgeW, vBadgeH, 8, 8)

                g2.color = java.awt.Color.WHITE
                g2.drawString(vLabelText, vBadgeX + vPaddingX, vBadgeY + 16)
            }

            // This puts the cursor 22 + 78 = 100 pixels below the card top, matching the 22 + 64 +
            // 14 reserved in the height pass.
            curY += 78

            // --- Mega Metrics Panel ---
            val bannerH = 68
            g2.color = java.awt.Color(30, 41, 59) // #1E293B
            g2.fillRoundRect(leftX, curY, contentW, bannerH, 12, 12)

            // When there is no pit time, the metric is omitted and the other columns widen.
            val hasPit = !payload.totalPitTime.isNullOrBlank()
            // Assemble a dynamic list of mega metrics
            val metrics = mutableListOf<Triple<String, String, java.awt.Color>>()
            metrics.add(Triple("TOTAL RACE LAPS", "${payload.totalRaceLaps} Laps", java.awt.Color.WHITE))
            metrics.add(Triple("TOTAL RACE TIME", payload.totalElapsedTime, java.awt.Color.WHITE))

            if (hasPit) {
                // The !! here is reached only after hasPit has confirmed the value is non-blank.
                metrics.add(Triple("TOTAL PIT TIME", payload.totalPitTime!!, java.awt.Color(245, 158, 11))) // Amber #F59E0B
            }

            // When a net pace exists, both paces are shown as overall / flying, and the label
            // changes to match.
            val paceDisplay = if (!payload.netAvgPace.isNullOrBlank()) {
                "${payload.avgPace} / ${payload.netAvgPace}"
            } else {
                payload.avgPace
            }
            val paceLabel = if (!payload.netAvgPace.isNullOrBlank()) "AVG PACE (OVERALL / FLYING)" else "AVG PACE"
            metrics.add(Triple(paceLabel, paceDisplay, java.awt.Color.WHITE))
            metrics.add(Triple("BEST RACE LAP", payload.bestRaceLap, java.awt.Color(245, 158, 11))) // Amber #F59E0B

            // The banner holds 4 or 5 metrics depending on pit time, so columns are 1108 / 5 = 221
            // pixels or 1108 / 4 = 277. Values use 15-point type at 5 columns and 18-point
            // otherwise.
            val sectionW = contentW / metrics.size
            metrics.forEachIndexed { idx, (lbl, value, valColor) ->
                val mx = leftX + 16 + idx * sectionW
                g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 10)
                g2.color = java.awt.Color(203, 213, 225, 160) // Silver light
                g2.drawString(lbl, mx, curY + 24)

                g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, if (metrics.size >= 5) 15 else 18)
                g2.color = valColor
                g2.drawString(value, mx, curY + 49)
            }

            // Matches the 68 + 14 reserved for the banner and its gap.
            curY += bannerH + 14
            // --- Stint Strategy Bar ---
            g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 13)
            g2.color = java.awt.Color(203, 213, 225, 190)
            g2.drawString("Strategy:", leftX, curY + 23)

            // The first pill starts 12 pixels after the measured width of the label.
            var stratX = leftX + g2.fontMetrics.stringWidth("Strategy:") + 12
            // Counts race stints only, so quali stints do not advance it: Quali, Race, Race are
            // labelled Quali, Stint 1, Stint 2.
            var pRaceIdx = 0
            payload.stints.forEachIndexed { idx, stint ->
                if (!stint.isQuali) pRaceIdx++
                val roleLbl = if (stint.isQuali) "Quali" else "Stint $pRaceIdx"
                // An unrecognised code gives null, and the pill then shows the plain "+Tire" text
                // instead of a colored badge.
                val tireComp = TireCompound.fromCode(stint.tireCode)

                val statsLabel = "${stint.lapCount}L • ${stint.totalTime}"

                g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 12)
                val roleW = g2.fontMetrics.stringWidth(roleLbl)

                val tireLblStr = tireComp?.code ?: "+Tire"
                g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 10)
                val tFm = g2.fontMetrics
                val tireW = tFm.stringWidth(tireLblStr) + 10

                g2.font = java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12)
                val statsW = g2.fontMetrics.stringWidth(statsLabel)

                // Width is 10 padding + role + 8 gap + tire badge (text + 10) + 8 gap + stats + 10
                // padding.
                val pillW = 10 + roleW + 8 + tireW + 8 + statsW + 10
                val pillH = 28
                val pillY = curY + 4

                // A pill that would cross rightEdgeX is not drawn and stratX does not advance, so
                // a later, narrower pill can still be drawn. The bar never wraps to a second row.
                if (stratX + pillW <= rightEdgeX) {
                    // Draw Pill
                    g2.color = if (stint.isQuali) java.awt.Color(139, 92, 246, 50) else java.awt.Color(15, 23, 42)
                    g2.fillRoundRect(stratX, pillY, pillW, pillH, 8, 8)

                    g2.color = if (stint.isQuali) java.awt.Color(139, 92, 246) else java.awt.Color(255, 255, 255, 45)
                    g2.stroke = java.awt.BasicStroke(1f)
                    g2.drawRoundRect(stratX, pillY, pillW, pillH, 8, 8)

                    var innerX = stratX + 10
                    // Role Label
                    g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 12)
                    g2.color = if (stint.isQuali) java.awt.Color(196, 181, 253) else java.awt.Color.WHITE
                    g2.drawString(roleLbl, innerX, pillY + 19)

                    innerX += roleW + 8
                    // Tire Badge
                    if (tireComp != null) {
                        g2.color = composeColorToAwt(tireComp.badgeBgColor)
                        g2.fillRoundRect(innerX, pillY + 5, tireW, 18, 5, 5)

                        g2.color = composeColorToAwt(tireComp.badgeTextColor)
                        g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 10)
                        // The text is inset 5 pixels, which splits the badge's extra 10 pixels
                        // evenly on both sides.
                        g2.drawString(tireComp.code, innerX + 5, pillY + 18)
                    } else {
                        g2.color = java.awt.Color(56, 189, 248) // Cyan
                        g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 10)
                        g2.drawString(tireLblStr, innerX + 2, pillY + 18)
                    }

                    innerX += tireW + 8
                    // Stats
                    g2.font = java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12)
                    g2.color = java.awt.Color(203, 213, 225, 220)
                    g2.drawString(statsLabel, innerX, pillY + 19)

                    // Moves past the pill and an 8-pixel gap; the arrow below adds 16 more only
                    // when it fits and another stint follows.
                    stratX += pillW + 8

                    // Triangle pointer marker if not last stint
                    if (idx < payload.stints.lastIndex && stratX + 16 <= rightEdgeX) {
                        g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 10)
                        g2.color = java.awt.Color(203, 213, 225, 110)
                        g2.drawString("▶", stratX, pillY + 18)
                        stratX += 16
                    }
                }
            }

            // Advances by the 38 pixels reserved for the bar, whether or not any pill was drawn.
            curY += 38

            // --- Race Notes / Strategy Log Box ---
            if (raceNotesLines.isNotEmpty()) {
                // Uses the same 12-pixel margin and 16 + 20-per-line box height as the height
                // pass.
                curY += 12
                val notesLineH = 20
                val notesBoxH = 16 + (raceNotesLines.size * notesLineH)
                g2.color = java.awt.Color(255, 255, 255, 12)
                g2.fillRoundRect(leftX, curY, contentW, notesBoxH, 8, 8)

                // notesFont is the font the lines were wrapped with, so each drawn line has its
                // measured width.
                g2.font = notesFont
                g2.color = java.awt.Color(203, 213, 225, 225)
                raceNotesLines.forEachIndexed { lineIdx, line ->
                    g2.drawString(line, leftX + 14, curY + 22 + lineIdx * notesLineH)
                }
                curY += notesBoxH
            }

            // --- Detailed Stint Timings List ---
            if (payload.stints.isNotEmpty()) {
                curY += 16

                // Restarted at zero so this pass numbers race stints exactly as the strategy bar
                // did.
                var rSIdx = 0
                payload.stints.forEachIndexed { idx, stint ->
                    if (!stint.isQuali) rSIdx++
                    val dotColor = if (stint.isQuali) {
                        java.awt.Color(139, 92, 246) // Quali Purple
                    } else {
                        // rSIdx is incremented before this call, so the first race stint passes 1.
                        composeColorToAwt(StintRaceRole.forRaceStintIndex(rSIdx).badgeColor)
                    }

                    // Look up wrapped comment lines to get current stint height
                    val cLines = stintCommentLinesMap[idx] ?: emptyList()
                    // Must stay identical to the formula in the height pass, or rows drift out of
                    // their reserved space.
                    val stintBoxHLocal = if (cLines.isNotEmpty()) 56 + (cLines.size * lineH + 14) + 12 else 52

                    g2.color = java.awt.Color(26, 38, 61) // Slate 800 variant
                    g2.fillRoundRect(leftX, curY, contentW, stintBoxHLocal, 10, 10)

                    g2.color = java.awt.Color(dotColor.red, dotColor.green, dotColor.blue, 105)
                    g2.stroke = java.awt.BasicStroke(1.2f)
                    g2.drawRoundRect(leftX, curY, contentW, stintBoxHLocal, 10, 10)

                    var sLeftX = leftX + 14
                    // Every single-line item in the row is placed relative to this y, at 26 pixels
                    // below the row top.
                    val rowCenterY = curY + 26 // center base coordinate for one-liner content

                    // Render Role Badge
                    g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 13)
                    val fmRole = g2.fontMetrics
                    // The badge text comes from the stint's own roleLabel, not from the rSIdx
                    // counter.
                    val roleTxtW = fmRole.stringWidth(stint.roleLabel)
                    val badgeW = roleTxtW + 16
                    val badgeH = 24

                    g2.color = java.awt.Color(dotColor.red, dotColor.green, dotColor.blue, 60)
                    // The 24-pixel badge spans rowCenterY - 12 to rowCenterY + 12, centered on the
                    // row.
                    g2.fillRoundRect(sLeftX, rowCenterY - 12, badgeW, badgeH, 6, 6)

                    g2.color = java.awt.Color(dotColor.red, dotColor.green, dotColor.blue, 190)
                    g2.stroke = java.awt.BasicStroke(1.0f)
                    g2.drawRoundRect(sLeftX, rowCenterY - 12, badgeW, badgeH, 6, 6)

                    g2.color = java.awt.Color.WHITE
                    g2.drawString(stint.roleLabel, sLeftX + 8, rowCenterY + 5)
                    sLeftX += badgeW + 10

                    // Render Lap Range Label
                    g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 14)
                    g2.color = java.awt.Color.WHITE
                    g2.drawString(stint.lapRangeLabel, sLeftX, rowCenterY + 5)
                    sLeftX += g2.fontMetrics.stringWidth(stint.lapRangeLabel) + 10

                    // Render Pit-Out marker
                    if (!stint.pitOutLabel.isNullOrBlank()) {
                        // The badge is 6 pixels wider on each side than the label, and sLeftX
                        // moves past it only when it is drawn.
                        g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 10)
                        val pW = g2.fontMetrics.stringWidth(stint.pitOutLabel) + 12
                        g2.color = java.awt.Color(16, 185, 129, 45) // Emerald tint
                        g2.fillRoundRect(sLeftX, rowCenterY - 10, pW, 20, 5, 5)

                        g2.color = java.awt.Color(16, 185, 129, 170) // Emerald border
                        g2.drawRoundRect(sLeftX, rowCenterY - 10, pW, 20, 5, 5)

                        g2.color = java.awt.Color(16, 185, 129) // Emerald text
                        g2.drawString(stint.pitOutLabel, sLeftX + 6, rowCenterY + 4)
                        sLeftX += pW + 8
                    }

                    // Render Pit-In marker
                    if (!stint.pitInLabel.isNullOrBlank()) {
                        g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 10)
                        val pW = g2.fontMetrics.stringWidth(stint.pitInLabel) + 12
                        g2.color = java.awt.Color(245, 158, 11, 45) // Amber tint
                        g2.fillRoundRect(sLeftX, rowCenterY - 10, pW, 20, 5, 5)

                        g2.color = java.awt.Color(245, 158, 11, 170) // Amber border
                        g2.drawRoundRect(sLeftX, rowCenterY - 10, pW, 20, 5, 5)

                        g2.color = java.awt.Color(245, 158, 11) // Amber text
                        g2.drawString(stint.pitInLabel, sLeftX + 6, rowCenterY + 4)
                        sLeftX += pW + 8
                    }

                    // --- Right column from right to left ---
                    var sRightX = rightEdgeX - 14

                    // Render Tire Compound Badge
                    val compound = TireCompound.fromCode(stint.tireCode)
                    // When the code is not recognised, a dash is shown on a slate fill with white
                    // text.
                    val tCode = compound?.code ?: "—"
                    g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 12)
                    val tW = g2.fontMetrics.stringWidth(tCode) + 16
                    // The right column is laid out from right to left: each item subtracts its
                    // width from sRightX before drawing, then leaves a gap. The left and right
                    // groups are positioned independently of each other.
                    sRightX -= tW
                    g2.color = if (compound != null) composeColorToAwt(compound.badgeBgColor) else java.awt.Color(51, 65, 85)
                    g2.fillRoundRect(sRightX, rowCenterY - 11, tW, 22, 6, 6)
                    g2.color = if (compound != null) composeColorToAwt(compound.badgeTextColor) else java.awt.Color.WHITE
                    g2.drawString(tCode, sRightX + 8, rowCenterY + 5)
                    sRightX -= 14

                    // Render Best Lap Time
                    val bestLbl = "Best: ${stint.bestLapTime}"
                    g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 13)
                    val bestW = g2.fontMetrics.stringWidth(bestLbl)
                    sRightX -= bestW
                    g2.color = java.awt.Color(245, 158, 11) // Amber
                    g2.drawString(bestLbl, sRightX, rowCenterY + 5)
                    sRightX -= 14

                    // Render Flying Avg
                    if (!stint.netAvgLapTime.isNullOrBlank()) {
                        val netAvgLbl = "Flying Avg: ${stint.netAvgLapTime}"
                        g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 12)
                        val netAvgW = g2.fontMetrics.stringWidth(netAvgLbl)
                        sRightX -= netAvgW
                        // Emerald only when the stint also has a pit time loss value; slate
                        // otherwise.
                        g2.color = if (stint.pitTimeLoss.isNullOrBlank()) {
                            java.awt.Color(203, 213, 225) // Slate 300
                        } else {
                            java.awt.Color(16, 185, 129) // Emerald 500
                        }
                        g2.drawString(netAvgLbl, sRightX, rowCenterY + 5)
                        sRightX -= 12
                    }

                    // Render Stint Avg / Avg
                    val avgLbl = if (!stint.netAvgLapTime.isNullOrBlank()) {
                        "Stint Avg: ${stint.avgLapTime}"
                    } else {
                        "Avg: ${stint.avgLapTime}"
                    }
                    // The label reads "Stint Avg" when a flying average is also shown, so the two
                    // averages can be told apart.
                    g2.font = java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12)
                    val avgW = g2.fontMetrics.stringWidth(avgLbl)
                    sRightX -= avgW
                    g2.color = java.awt.Color(203, 213, 225) // Slate 300
                    g2.drawString(avgLbl, sRightX, rowCenterY + 5)
                    sRightX -= 12

                    // Render Total Time
                    val totalTimeLbl = "Total: ${stint.totalTime}"
                    g2.font = java.awt.Font("SansSerif", java.awt.Font.BOLD, 14)
                    val totalW = g2.fontMetrics.stringWidth(totalTimeLbl)
                    sRightX -= totalW
                    g2.color = java.awt.Color(56, 189, 248) // Cyan
                    g2.drawString(totalTimeLbl, sRightX, rowCenterY + 5)

                    // Render stint comment inside custom styled box
                    if (cLines.isNotEmpty()) {
                        // The comment box starts 46 pixels below the row top and is 14 + 18 per
                        // line tall. It ends 60 + 18n pixels down, leaving 22 pixels to the bottom
                        // of the 82 + 18n stint box.
                        val cBoxY = curY + 46
                        val cBoxH = cLines.size * lineH + 14

                        g2.color = java.awt.Color(15, 23, 42) // #0F172A
                        g2.fillRoundRect(leftX + 12, cBoxY, contentW - 24, cBoxH, 7, 7)

                        g2.color = java.awt.Color(56, 189, 248, 80) // #38BDF8 border
                        g2.stroke = java.awt.BasicStroke(1.0f)
                        g2.drawRoundRect(leftX + 12, cBoxY, contentW - 24, cBoxH, 7, 7)

                        g2.font = commentFont
                        g2.color = java.awt.Color(203, 213, 225, 235)
                        // The first baseline is 18 pixels into the box, and each further line sits
                        // 18 pixels lower.
                        cLines.forEachIndexed { lineIdx, line ->
                            g2.drawString(line, leftX + 22, cBoxY + 18 + lineIdx * lineH)
                        }
                    }

                    // Advances by the box height plus 10 pixels, as in the height pass.
                    curY += stintBoxHLocal + 10
                }
            }

            // --- Branding / Footer ---
            g2.font = java.awt.Font("SansSerif", java.awt.Font.PLAIN, 11)
            g2.color = java.awt.Color(148, 163, 184)
            val footerStr = "PIT CREW HUB  •  GT7 RACE STRATEGY & STINT TELEMETRY  •  https://stintboard.example"
            // The baseline sits 12 pixels above the card bottom, inside the 28 pixels reserved for
            // the footer.
            g2.drawString(footerStr, leftX, cardY + cardH - 12)
        } finally {
            // Frees the native graphics resources before the image is encoded.
            g2.dispose()
        }

        val outStream = ByteArrayOutputStream()
        // Encodes in memory, so the returned array is a complete PNG file.
        ImageIO.write(image, "PNG", outStream)
        return outStream.toByteArray()
    }

    /**
     * Puts the generated PNG image bytes onto the host OS's native clipboard.
     */
    fun copyImageToClipboard(imageBytes: ByteArray): Boolean {
        // 1. First Option: on macOS, set the clipboard via osascript from a temporary PNG file.
        val os = System.getProperty("os.name", "").lowercase()
        // os.name is lowercased and checked for "mac". On any other system, or if the script route
        // fails, the AWT clipboard is tried.
        if (os.contains("mac")) {
            try {
                // Build a temporary png file
                val tempFile = File.createTempFile("pitcrew_race_overview_", ".png")
                // osascript reads from a path, so the bytes are first written to a temp file.
                tempFile.writeBytes(imageBytes)
                try {
                    // The script reads the file as PNG data and sets it as the clipboard contents,
                    // so the clipboard holds these exact PNG bytes.
                    val process = ProcessBuilder(
                        "osascript",
                        "-e",
                        "set the clipboard to (read (POSIX file \"${tempFile.absolutePath}\") as «class PNGf»)"
                    ).start()
                    // Waits up to 3 seconds. On timeout the process is killed and the method falls
                    // through to the AWT route.
                    val completed = process.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)
                    if (!completed) {
                        process.destroyForcibly()
                    }
                    // exitValue is read only after the process has completed, since calling it on
                    // a running process throws.
                    if (completed && process.exitValue() == 0) {
                        return true
                    }
                } finally {
                    // Also runs on the success return, so the temp file is deleted on every exit
                    // from this block.
                    tempFile.delete()
                }
            } catch (e: Exception) {
                // Any failure in this route is logged, and the AWT route is tried next.
                println("RaceOverview: Error copying image via osascript: ${e.message}")
            }
        }

        // 2. Second Option (Fallback): standard Java AWT Clipboard
        try {
            // Decodes the bytes back into an image; ImageIO.read returns null for undecodable
            // bytes, and the method then returns false.
            val img = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(imageBytes)) ?: return false
            // Redraws into an opaque RGB image, which is what the imageFlavor request returns.
            val rgbImg = java.awt.image.BufferedImage(img.width, img.height, java.awt.image.BufferedImage.TYPE_INT_RGB)
            val g = rgbImg.createGraphics()
            g.drawImage(img, 0, 0, null)
            g.dispose()

            // Optional PNG flavor; only imageFlavor is offered if it can't be created
            val pngFlavor: java.awt.datatransfer.DataFlavor? = try {
                // With only a MIME type given, DataFlavor's representation class defaults to
                // InputStream, which is why getTransferData returns a ByteArrayInputStream for
                // this flavor.
                java.awt.datatransfer.DataFlavor("image/png", "PNG Image")
            } catch (e: Exception) {
                null
            }

            // Offers two views of one image: the decoded RGB image under imageFlavor, and the
            // original PNG bytes under the PNG flavor when that flavor exists.
            val transferable = object : java.awt.datatransfer.Transferable {
                override fun getTransferDataFlavors(): Array<java.awt.datatransfer.DataFlavor> {
                    return if (pngFlavor != null) {
                        arrayOf(java.awt.datatransfer.DataFlavor.imageFlavor, pngFlavor)
                    } else {
                        arrayOf(java.awt.datatransfer.DataFlavor.imageFlavor)
                    }
                }

                override fun isDataFlavorSupported(flavor: java.awt.datatransfer.DataFlavor): Boolean {
                    // Uses the same two checks as getTransferData, so any flavor reported as
                    // supported can be served.
                    return flavor == java.awt.datatransfer.DataFlavor.imageFlavor || (pngFlavor != null && flavor == pngFlavor)
                }

                override fun getTransferData(flavor: java.awt.datatransfer.DataFlavor): Any {
                    if (flavor == java.awt.datatransfer.DataFlavor.imageFlavor) {
                        return rgbImg
                    }
                    if (pngFlavor != null && flavor == pngFlavor) {
                        // A new stream is created for each request, so every reader starts at the
                        // first byte.
                        return java.io.ByteArrayInputStream(imageBytes)
                    }
                    // Any other flavor is rejected with the standard exception that Transferable
                    // callers expect.
                    throw java.awt.datatransfer.UnsupportedFlavorException(flavor)
                }
            }

            val clipboard = java.awt.Toolkit.getDefaultToolkit().systemClipboard
            // With a null owner, there is no callback when another application replaces the
            // contents.
            clipboard.setContents(transferable, null)
            // A true result means only that setContents returned without throwing.
            return true
        } catch (e: Exception) {
            // Any failure, including a missing display, is logged and reported as false.
            println("RaceOverview: Error copying image to AWT clipboard: ${e.message}")
            return false
        }
    }
}
