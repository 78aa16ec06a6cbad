/*
 * Renders a dashboard card for a Gran Turismo 7 Sport Mode driver rating from a
 * DrTelemetryCardState. It reads the state's stats snapshot once and derives the class string and
 * tier colour from the integer rating. The header slot holds a sync-source badge and a refresh
 * icon. The badge is picked by exact match on the cache source label. The icon spins while
 * state.isRefreshing is true and calls state.refresh() otherwise. The body scales every size from
 * the available height, then stacks the driver name, the class badge with points and an optional
 * delta chip, a next-rank caption, and a clamped progress bar; DrDeltaChip formats the signed
 * change.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.gtstats.GtSportCacheManager

/**
 * Help text passed to DashboardCard as its instructions; its Live, Cloud and Cached entries match
 * the three badge branches chosen from cacheSourceLabel below.
 */
private const val DR_STATUS_INFO = "Displays your Gran Turismo 7 Sport Mode Driver Rating (DR) status:\n\n" +
        "• DR Class Badge: Your current ranking tier (S, A+, A, B, C, D, E).\n" +
        "• Precise Points: Exact calculated rating points based on tier threshold and point ratio.\n" +
        "• Delta (Today / 24h): Points gained or lost during today's races or over the last 24 hours.\n" +
        "• Target & Progress: Percentage of the active tier completed and remaining points required for the next rank promotion.\n" +
        "• Sync Status:\n" +
        "  - 🟢 Live: Fetched directly in real-time from Sony GT7 servers.\n" +
        "  - 🔵 Cloud: Synchronized via Pit Crew Hub server backup.\n" +
        "  - 🟡 Cached: Stored locally from your last retrieved session.\n" +
        "• Refresh: Tap the refresh button to query fresh rating data. If your Sony token expires, an update dialog will guide you to renew credentials.\n" +
        "• Streaming Mode: Fully compatible with pure black OBS overlays."


/**
 * Stateless apart from the spinner animation: everything shown comes from state.stats, and the
 * only action is state.refresh() from the header icon.
 */
@Composable
fun DrStatusCard(
    modifier: Modifier = Modifier,
    state: DrTelemetryCardState,
) {
    val stats = state.stats
    // The result is used both as displayed text and as a key matched against "S", "A+", "A", "B",
    // "C" and "D" for the badge gradient, so those strings must match what this call returns.
    val drClass = mapDrLevelFromInt(stats.driverRating)
    val drColor = getDrTierColor(drClass)
    // When true, the sync badge and delta chip swap their tinted backgrounds for solid black,
    // while borders, dots and text keep their colours.
    val isPureBlack = LocalPureBlackBackground.current

    // The transition keeps running on every composition, but its angle is applied to the icon only
    // while refreshing; otherwise the rotation is fixed at 0.
    val infiniteTransition = rememberInfiniteTransition()
    // One full linear turn every 800 ms, restarting at 0 so the spin has no visible reversal.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        )
    )

    // The header slot holds the badge and refresh icon, and the trailing lambda is the card body.
    DashboardCard(
        modifier = modifier,
        title = "DR Status",
        instructions = DR_STATUS_INFO,
        endContent = {
            // Sync source badge
            val cacheSourceLabel = stats.cacheSourceLabel
            val badgeColors = when (cacheSourceLabel) {
                "Live (Sony)" -> StatusBadgeColors(
                    bg = Color(0xFF064E3B).copy(alpha = 0.8f),
                    border = Color(0xFF10B981).copy(alpha = 0.5f),
                    dot = Color(0xFF34D399),
                    text = Color(0xFF6EE7B7)
                )
                "Cloud Synced" -> StatusBadgeColors(
                    bg = Color(0xFF0C4A6E).copy(alpha = 0.8f),
                    border = Color(0xFF38BDF8).copy(alpha = 0.5f),
                    dot = Color(0xFF38BDF8),
                    text = Color(0xFFBAE6FD)
                )
                else -> StatusBadgeColors(
                    bg = Color(0xFF451A03).copy(alpha = 0.8f),
                    border = Color(0xFFF59E0B).copy(alpha = 0.5f),
                    dot = Color(0xFFFBBF24),
                    text = Color(0xFFFDE68A)
                )
            }

            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (isPureBlack) Color.Black else badgeColors.bg)
                    .border(0.5.dp, badgeColors.border, RoundedCornerShape(6.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp)
            ) {
                // Green dot plus label for "Live (Sony)", blue for "Cloud Synced", amber for any
                // other label, including unexpected values.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(badgeColors.dot)
                    )
                    Spacer(modifier = Modifier.width(3.dp))
                    // Repeats the same exact-string match as the colour choice, so a label outside
                    // the two known values always reads "Cache".
                    val shortSource = when (stats.cacheSourceLabel) {
                        "Live (Sony)" -> "Live"
                        "Cloud Synced" -> "Cloud"
                        else -> "Cache"
                    }
                    // A timestamp of 0 or less means no age is known, so the badge shows only the
                    // short source, for example "Live" instead of "Live " plus the formatted age.
                    val age = if (stats.cacheTimestamp > 0L) {
                        " " + GtSportCacheManager.formatCacheAge(stats.cacheTimestamp)
                    } else {
                        ""
                    }
                    Text(
                        text = shortSource + age,
                        color = badgeColors.text,
                        fontSize = 8.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.width(4.dp))
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Refresh DR Data",
                modifier = Modifier
                    .size(14.dp)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .rotate(if (state.isRefreshing) rotation else 0f)
                    .clickable(
                        enabled = !state.isRefreshing,
                        onClick = remember(state) { { state.refresh() } }
                    ),
                tint = if (state.isRefreshing) Color(0xFF38BDF8) else Color.LightGray.copy(alpha = 0.7f)
            )
        }
    ) {
        // BoxWithConstraints exposes maxHeight so the body can size itself from the space
        // DashboardCard gives it.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            // Scale is height over 160 dp, clamped: 240 dp gives 1.5 (a 66 dp badge), 60 dp gives
            // 0.375, raised to 0.5, and 400 dp gives 2.5, capped at 2.2.
            val scale = (maxHeight.value / 160f).coerceIn(0.5f, 2.2f)
            
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Driver name shown at the top
                Text(
                    text = stats.driverName.uppercase(),
                    color = Color(0xFF94A3B8),
                    fontSize = (11 * scale).sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                // Vertical gaps and font sizes all multiply by scale so the layout keeps its
                // proportions; the 6 dp gap before the chip is the one fixed size.
                Spacer(modifier = Modifier.height((4 * scale).dp))

                // Row containing the rank badge and the precise point score
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Rank badge gradient per tier
                    val colors = when (drClass) {
                        "S" -> listOf(Color(0xFFEC4899), Color(0xFFA855F7))
                        "A+" -> listOf(Color(0xFFA855F7), Color(0xFF6366F1))
                        "A" -> listOf(Color(0xFFFF5722), Color(0xFFFF9800))
                        "B" -> listOf(Color(0xFF3B82F6), Color(0xFF60A5FA))
                        "C" -> listOf(Color(0xFF0EA5E9), Color(0xFF38BDF8))
                        "D" -> listOf(Color(0xFF64748B), Color(0xFF94A3B8))
                        else -> listOf(Color(0xFF475569), Color(0xFF64748B))
                    }
                    
                    // Square class badge, 44 dp at scale 1, filled with the per-class diagonal
                    // gradient; any class outside the listed ones falls back to slate greys.
                    Box(
                        modifier = Modifier
                            .size((44 * scale).dp)
                            .clip(RoundedCornerShape((8 * scale).dp))
                            .background(Brush.linearGradient(colors)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = drClass,
                            color = Color.White,
                            fontSize = (26 * scale).sp,
                            fontWeight = FontWeight.Black
                        )
                    }

                    // Horizontal gap between the badge and the points column, scaled like the
                    // rest.
                    Spacer(modifier = Modifier.width((10 * scale).dp))

                    // Precise points and delta chip next to the rank badge
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // preciseDr is interpolated as it stands, so its formatting (decimals
                            // or not) comes from the stats object.
                            Text(
                                text = "DR ${stats.preciseDr}",
                                color = drColor,
                                fontSize = (20 * scale).sp,
                                fontWeight = FontWeight.Bold
                            )
                            
                            // The chip appears only when a change value exists; without it the
                            // points text stands alone.
                            if (stats.drChange != null) {
                                Spacer(modifier = Modifier.width(6.dp))
                                DrDeltaChip(
                                    drChange = stats.drChange,
                                    isTodayChange = stats.isTodayChange,
                                    scale = scale,
                                    isPureBlack = isPureBlack
                                )
                            }
                        }
                        
                        // Points missing subtext below score row
                        val missingText = when {
                            // Checked first, so any positive shortfall wins even at the top
                            // rating; for example, 320 missing gives "320 pts to rank " plus the
                            // class of driverRating + 1.
                            stats.pointsMissing > 0 -> {
                                val nextLetter = mapDrLevelFromInt(stats.driverRating + 1)
                                "${stats.pointsMissing} pts to rank $nextLetter"
                            }
                            // With nothing missing, ratings of 7 or more read as the top tier;
                            // lower ratings get the generic "Tier Progress" caption.
                            stats.driverRating >= 7 -> "Maximum Tier (Rank S)"
                            else -> "Tier Progress"
                        }
                        Text(
                            text = missingText,
                            color = Color(0xFF94A3B8),
                            fontSize = (10 * scale).sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                Spacer(modifier = Modifier.height((8 * scale).dp))

                // Progress bar for the current tier
                val progressRatio = stats.drPointRatio.coerceIn(0.0f, 1.0f)
                // The track colours come from the composition-provided dashboard palette, unlike
                // the fixed blue fill.
                val dashboardColors = LocalDashboardColors.current
                // Track at 92% of the column width; the inner fill's fraction is measured against
                // this track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .height((7 * scale).dp)
                        .clip(RoundedCornerShape((4 * scale).dp))
                        .background(dashboardColors.innerSurface)
                        .border(0.5.dp, dashboardColors.innerBorder, RoundedCornerShape((4 * scale).dp))
                ) {
                    // A ratio of 0.734 fills 73.4% of the track; an out-of-range ratio such as 1.3
                    // or -0.2 was already clamped to 1.0 or 0.0 above.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progressRatio)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape((4 * scale).dp))
                            .background(
                                Brush.horizontalGradient(
                                    listOf(Color(0xFF3B82F6), Color(0xFF60A5FA))
                                )
                            )
                    )
                }
                
                // The caption below reuses the clamped ratio and truncates with toInt, so 0.999
                // shows 99% and the value never exceeds 100%.
                Spacer(modifier = Modifier.height((3 * scale).dp))
                
                // Small descriptive progress caption inside card layout
                Text(
                    text = "${(progressRatio * 100).toInt()}% of rank $drClass",
                    color = Color.Gray,
                    fontSize = (9 * scale).sp,
                    fontWeight = FontWeight.Normal
                )
            }
        }
    }
}

/**
 * Builds a small coloured pill for a signed rating change; scale sizes its padding and text to
 * match the caller's layout.
 */
@Composable
private fun DrDeltaChip(drChange: Int?, isTodayChange: Boolean, scale: Float, isPureBlack: Boolean) {
    // isTodayChange picks the wording only; the number shown is drChange either way.
    val suffixText = if (isTodayChange) "Today" else "24h"
    // Destructures a Triple of background, text colour and label so one when expression drives all
    // three.
    val (bgColor, textColor, text) = when {
        drChange == null -> Triple(Color(0x10FFFFFF), Color.Gray, "-")
        // Positive values get an explicit plus: 12 with isTodayChange false becomes "▲ +12 24h".
        drChange > 0 -> Triple(Color(0x1510B981), Color(0xFF10B981), "▲ +$drChange $suffixText")
        // No minus is added because the number already carries it: -5 today becomes "▼ -5 Today".
        drChange < 0 -> Triple(Color(0x15EF4444), Color(0xFFEF4444), "▼ $drChange $suffixText")
        else -> Triple(Color(0x10FFFFFF), Color(0xFF94A3B8), "±0 $suffixText")
    }

    // On pure black the border alpha rises from 0.3 to 0.6 so the pill outline still shows without
    // its tinted fill.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(if (isPureBlack) Color.Black else bgColor)
            .border(0.5.dp, textColor.copy(alpha = if (isPureBlack) 0.6f else 0.3f), RoundedCornerShape(4.dp))
            .padding(horizontal = (5 * scale).dp, vertical = (2 * scale).dp),
        contentAlignment = Alignment.Center
    ) {
        // Label text uses the same colour as the border, so each branch's colour choice sets both.
        Text(
            text = text,
            color = textColor,
            fontSize = (8.5f * scale).sp,
            fontWeight = FontWeight.Bold
        )
    }
}
