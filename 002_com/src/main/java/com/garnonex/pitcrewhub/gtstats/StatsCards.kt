/*
 * Compose cards that show a driver's statistics as label and value rows. StatsCard draws the
 * shared dark rounded frame and title. StatRow draws one row. The profile, career, daily race and
 * world series cards each place two weighted columns of rows on either side of a thin vertical
 * divider. Nullable profile data falls back to default numbers, and private helpers format those
 * numbers as text. AdaptiveStatsRow either stacks two cards or sets them side by side, depending
 * on a flag.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.auth.SonyAuthService

@Composable
fun StatsCard(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The border uses the same 12dp rounded shape as the card, so the outline follows the corners.
    // The caller's modifier is applied before fillMaxWidth and the border.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF1E293B)
        )
    ) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
        ) {
            Text(text = title, color = Color.LightGray, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // Caller rows run in this ColumnScope, below the title and a 16dp gap.
            content()
        }
    }
}

@Composable
fun StatRow(label: String, value: String, valueColor: Color = Color.White) {
    // SpaceBetween pushes the label to the left edge and the value to the right edge of the
    // full-width row.
    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Color(0xFF9EAFC9), fontSize = 16.sp)
        Text(value, color = valueColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun GameProfileCard(
    carLife: SonyAuthService.CarLifeDetails?,
    driving: SonyAuthService.DrivingDetails?,
    gamePlay: SonyAuthService.GamePlayDetails?,
    profile: SonyAuthService.ProfileDetailsStats?,
    measurementSystem: MeasurementSystem,
    modifier: Modifier = Modifier
) {
    StatsCard("GAME PROFILE & GARAGE", modifier) {
        // With IntrinsicSize.Min the row takes its height from its children's intrinsic heights.
        // This lets the divider's fillMaxHeight match the taller column.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // A missing profile shows level 1 and license id 1, which maps to "National B".
                // Missing car data shows "0 Cars".
                StatRow("Collector Level", (profile?.driver_level ?: 1).toString(), Color(0xFF3B82F6))
                StatRow("License", mapLicenseLevel(profile?.license ?: 1), Color(0xFFFF9800))
                StatRow("Garage Size", "${carLife?.buy_car_count ?: 0} Cars", Color.White)
            }

            // Vertical divider 1dp wide with 16dp padding on each side, at 30% white.
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Color.White.copy(alpha = 0.3f))
            )

            Column(modifier = Modifier.weight(1f)) {
                // Credits get comma grouping, for example 1234567 becomes "1,234,567 Cr.".
                StatRow("Total Credits", formatCredits(gamePlay?.credit_amount ?: 0L), Color(0xFFFACC15))
                // Distance text comes from SettingsManager, which receives the user's measurement
                // system.
                StatRow("Distance", SettingsManager.formatDistance(driving?.driving_distance ?: 0L, measurementSystem), Color.White)
                // Seat time is split into hours and minutes, for example 3725 seconds becomes "1h
                // 2m".
                StatRow("Seat Time", formatSeatTime(driving?.driving_time ?: 0L), Color.White)
            }
        }
    }
}

@Composable
fun SportModeCareerCard(
    totalEntries: Int,
    totalWins: Int,
    totalPoles: Int,
    modifier: Modifier = Modifier
) {
    StatsCard("SPORT MODE CAREER SUMMARY", modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                StatRow("Total Entries", totalEntries.toString(), Color.White)
                StatRow("Victories", totalWins.toString(), Color(0xFF4CAF50))
            }

            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Color.White.copy(alpha = 0.3f))
            )

            Column(modifier = Modifier.weight(1f)) {
                StatRow("Poles", totalPoles.toString(), Color(0xFFFACC15))
                // toFloat avoids integer division, and toInt truncates the result. For example, 2
                // wins from 3 entries gives 66.66, shown as "66%". The entries check keeps a zero
                // denominator from producing a NaN percentage.
                StatRow("Win Ratio", if (totalEntries > 0) "${(totalWins.toFloat() / totalEntries * 100).toInt()}%" else "0%", Color.White)
            }
        }
    }
}

@Composable
fun DailyRacesCard(entries: Int, wins: Int, top5: Int, avgStart: String, avgFinish: String, modifier: Modifier = Modifier) {
    StatsCard("DAILY RACES (SPORT MODE)", modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                StatRow("Total Entries", entries.toString()); StatRow("Wins", wins.toString(), Color(0xFF4CAF50)); StatRow("Top 5 Finishes", top5.toString())
            }

            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Color.White.copy(alpha = 0.3f))
            )

            Column(modifier = Modifier.weight(1f)) {
                StatRow("Avg. Start Pos.", avgStart); StatRow("Avg. Finish Pos.", avgFinish)
            }
        }
    }
}

@Composable
fun WorldSeriesCard(entries: Int, wins: Int, top5: Int, avgStart: String, avgFinish: String, modifier: Modifier = Modifier) {
    StatsCard("WORLD SERIES (CHAMPIONSHIPS)", modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                StatRow("Total Entries", entries.toString()); StatRow("Wins", wins.toString(), Color(0xFF4CAF50)); StatRow("Top 5 Finishes", top5.toString())
            }

            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Color.White.copy(alpha = 0.3f))
            )

            Column(modifier = Modifier.weight(1f)) {
                StatRow("Avg. Start Pos.", avgStart); StatRow("Avg. Finish Pos.", avgFinish)
            }
        }
    }
}

/**
 * Ids 1 to 10 each map to their own name. Any other id, including 0 or a negative one, shows
 * "Super License", the same text as id 5.
 */
fun mapLicenseLevel(licenseId: Int): String = when (licenseId) { 1 -> "National B"; 2 -> "National A"; 3 -> "International B"; 4 -> "International A"; 5 -> "Super License"; 6 -> "Master National B"; 7 -> "Master National A"; 8 -> "Master International B"; 9 -> "Master International A"; 10 -> "Master Super License"; else -> "Super License" }
private fun formatDistance(distanceMeters: Long): String { val km = (distanceMeters / 1000.0); return if (km >= 1000) "${(km/1000.0).toString().take(6)}k km" else "${km.toInt()} km" }
/**
 * Hours are not wrapped at 24, and leftover seconds are dropped. For example, 90061 seconds
 * becomes "25h 1m".
 */
private fun formatSeatTime(seconds: Long): String { val h = seconds / 3600; val m = (seconds % 3600) / 60; return "${h}h ${m}m" }
/**
 * Reversing the digits lets chunked(3) group from the right. For example, 1234567 becomes
 * "7654321", then "765", "432", "1", then "765,432,1", and after reversing back "1,234,567".
 */
private fun formatCredits(credits: Long): String { return "${credits.toString().reversed().chunked(3).joinToString(",").reversed()} Cr." }

/**
 * Each content lambda receives the modifier it must apply to its own root. Modifier.weight exists
 * only inside RowScope, so the weights are built here and passed down, not by the callers.
 */
@Composable
fun AdaptiveStatsRow(
    isSingleColumn: Boolean,
    modifier: Modifier = Modifier,
    weight1: Float = 1f,
    weight2: Float = 1f,
    content1: @Composable (Modifier) -> Unit,
    content2: @Composable (Modifier) -> Unit
) {
    if (isSingleColumn) {
        // In single-column mode both items take full width, with 16dp between them, and the
        // weights are ignored.
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            content1(Modifier.fillMaxWidth())
            content2(Modifier.fillMaxWidth())
        }
    } else {
        // Weights share the width left after the 16dp gap. For example, weight1 = 2 and weight2 =
        // 1 give two thirds and one third. Top alignment keeps cards of different heights level at
        // their top edges.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            content1(Modifier.weight(weight1))
            content2(Modifier.weight(weight2))
        }
    }
}
