package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.gtstats.GtSportCacheManager

// Content of the DR trend card's header row: the cache status badge and the refresh control.

@Composable
private fun RowScope.DrTrendCardContent(
    stats: DrTelemetryStats,
    isPureBlack: Boolean,
    state: DrTelemetryCardState,
    rotation: androidx.compose.runtime.State<Float>,
) {
    // Cache tag
    val badgeColors = when (stats.cacheSourceLabel) {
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

    // Pure black mode replaces only the fill. The border, dot and text keep their source colours,
    // so the source still shows.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (isPureBlack) Color.Black else badgeColors.bg)
            .border(0.5.dp, badgeColors.border, RoundedCornerShape(6.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // This 5dp dot uses the source's colour.
            Box(
                modifier = Modifier
                    .size(5.dp)
                    .clip(CircleShape)
                    .background(badgeColors.dot)
            )
            Spacer(modifier = Modifier.width(3.dp))
            // These labels must match the ones in badgeColors above. Any other label, including an
            // unknown one, shows the amber "Cache" badge.
            val shortSource = when (stats.cacheSourceLabel) {
                "Live (Sony)" -> "Live"
                "Cloud Synced" -> "Cloud"
                else -> "Cache"
            }
            // A timestamp of zero or below means there is no cache time, so only the short label
            // shows. The leading space keeps the age apart from the label, as in "Cloud " followed
            // by the age.
            val age = if (stats.cacheTimestamp > 0) {
                " ${GtSportCacheManager.formatCacheAge(stats.cacheTimestamp)}"
            } else { "" }
            Text("$shortSource$age", color = badgeColors.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }

    // Both the badge and the icon go into the caller's Row. While a refresh runs, the icon spins
    // and its click is disabled, so this control can't start a second refresh.
    Spacer(modifier = Modifier.width(4.dp))

    // Refresh icon
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Refresh DR Trend",
        modifier = Modifier
            .size(14.dp)
            .pointerHoverIcon(PointerIcon.Hand)
            .rotate(if (state.isRefreshing) rotation.value else 0f)
            .clickable(enabled = !state.isRefreshing) { state.refresh() },
        tint = if (state.isRefreshing) Color(0xFF38BDF8) else Color.LightGray.copy(alpha = 0.7f)
    )
}
