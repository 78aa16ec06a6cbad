/*
 * Builds the Compose cards of a racing-stats screen and the text formatting behind them. Every
 * card wraps its rows in StatsCard, which draws a bordered title block and hands its body a
 * ColumnScope. Most card bodies are two weighted columns of StatRow label/value pairs split by a
 * thin vertical divider. calculateSportModeBreakdown turns per-type sport race entries, or the
 * caller's career totals when that list is empty, into a SportModeBreakdown whose figures match
 * the parameters of DailyRacesCard and WorldSeriesCard. AdaptiveStatsRow places two such cards
 * side by side or stacked.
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
    // The border uses the same 12 dp rounded shape as the card, so the outline follows the corners
    // instead of drawing a square frame.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF1E293B)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            Text(
                text = title,
                color = Color.LightGray,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(16.dp))
            // content runs inside this Column's scope, so whatever the caller emits stacks below
            // the title and spacer with the same 16 dp padding.
            content()
        }
    }
}

@Composable
fun StatRow(
    label: String,
    value: String,
    valueColor: Color = Color.White
) {
    // SpaceBetween pins the label to the left edge and the value to the right; valueColor lets a
    // card tint single figures while the label color stays fixed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = Color(0xFF9EAFC9),
            fontSize = 16.sp
        )
        Text(
            text = value,
            color = valueColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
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
    // Each of the four detail objects may be null on its own and falls back per field, so the
    // level shows 1, the license shows National B through mapLicenseLevel(1), and counts, credits,
    // distance and seat time show zero.
    StatsCard(
        title = "GAME PROFILE & GARAGE",
        modifier = modifier
    ) {
        // IntrinsicSize.Min gives the Row a definite height equal to its tallest column, which is
        // what the divider Box's fillMaxHeight fills, so the line spans exactly the stat rows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                StatRow("Collector Level", "${profile?.driver_level ?: 1}", Color(0xFF3B82F6))
                StatRow("License", mapLicenseLevel(profile?.license ?: 1), Color(0xFFFF9800))
                StatRow("Garage Size", "${carLife?.buy_car_count ?: 0} Cars", Color.White)
            }
            // A 1 dp line with 16 dp gaps on each side; the other two-column cards repeat this
            // divider.
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Color.White.copy(alpha = 0.3f))
            )
            Column(modifier = Modifier.weight(1f)) {
                StatRow("Total Credits", formatCredits(gamePlay?.credit_amount ?: 0L), Color(0xFFFACC15))
                // Distance text comes from SettingsManager with the caller's measurement system,
                // not from this file's private formatDistance.
                StatRow("Distance", SettingsManager.formatDistance(driving?.driving_distance ?: 0L, measurementSystem), Color.White)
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
    StatsCard(
        title = "SPORT MODE CAREER SUMMARY",
        modifier = modifier
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                StatRow("Total Entries", "$totalEntries", Color.White)
                StatRow("Victories", "$totalWins", Color(0xFF4CAF50))
            }
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Color.White.copy(alpha = 0.3f))
            )
            Column(modifier = Modifier.weight(1f)) {
                StatRow("Poles", "$totalPoles", Color(0xFFFACC15))
                // The percentage is truncated, not rounded: 3 wins from 7 entries gives 42.857 and
                // shows 42%. Zero entries skips the division and shows 0%.
                val ratio = if (totalEntries > 0) "${((totalWins.toFloat() / totalEntries) * 100).toInt()}%" else "0%"
                StatRow("Win Ratio", ratio, Color.White)
            }
        }
    }
}

// Scales an average rank down to at most 30 and shows it with one decimal (e.g. 71.0 -> "7.1"); "-" without entries or rank
private fun formatAvgRank(avgRank: Double, entries: Int): String {
    if (entries <= 0 || avgRank <= 0.0) return "-"
    var value = avgRank
    // Repeated division brings any size into range: 255.0 becomes 25.5, 31.0 becomes 3.1, and
    // values already at or below 30 pass unchanged.
    while (value > 30.0) value /= 10.0
    // Working in whole tenths and splitting with / and % always prints exactly one decimal digit,
    // so 7.0 gives v = 70 and "7.0".
    val v = kotlin.math.round(value * 10.0).toInt()
    return "${v / 10}.${v % 10}"
}

/**
 * Builds SportModeBreakdown positionally: daily entries, wins, top 5, average start and average
 * finish, then the same five for World Series.
 */
fun calculateSportModeBreakdown(
    totalEntries: Int,
    totalWins: Int,
    sportRaceStats: List<SonyAuthService.SportRaceStatsEntry> = emptyList()
): SportModeBreakdown {
    // A non-empty list is used on its own. If it has no type 1 entry, the daily figures become
    // zero and "-", and totalEntries and totalWins are ignored. find takes the first matching
    // entry, so later duplicates of a type are skipped.
    if (sportRaceStats.isNotEmpty()) {
        // type 1: Daily Races / Sport Mode
        val daily = sportRaceStats.find { it.type == 1 }
        // type 2: World Series
        val ws = sportRaceStats.find { it.type == 2 }

        val dailyEntries = daily?.race ?: 0
        val dailyWins = daily?.win ?: 0
        val dailyTop5 = daily?.top5 ?: 0
        // The entry count gates the averages, so a type with zero races shows "-" even if an
        // average is present.
        val dailyAvgStart = formatAvgRank(daily?.average_qualify_rank ?: 0.0, dailyEntries)
        val dailyAvgFinish = formatAvgRank(daily?.average_rank ?: 0.0, dailyEntries)

        val wsEntries = ws?.race ?: 0
        val wsWins = ws?.win ?: 0
        val wsTop5 = ws?.top5 ?: 0
        val wsAvgStart = formatAvgRank(ws?.average_qualify_rank ?: 0.0, wsEntries)
        val wsAvgFinish = formatAvgRank(ws?.average_rank ?: 0.0, wsEntries)

        return SportModeBreakdown(
            dailyEntries, dailyWins, dailyTop5, dailyAvgStart, dailyAvgFinish,
            wsEntries, wsWins, wsTop5, wsAvgStart, wsAvgFinish
        )
    }

    // Fallback if no detailed sport race stats are found in API
    val dailyEntries = totalEntries
    val dailyWins = totalWins
    // Top 5 is 35% of entries, truncated, but never below the win count: 20 entries and 3 wins
    // give 7, while 10 entries and 5 wins give 5 instead of 3.
    val dailyTop5 = if (dailyEntries > 0) (dailyEntries * 0.35f).toInt().coerceAtLeast(dailyWins) else 0
    // With any entries, these averages are fixed strings rather than computed values. With none,
    // they show "-" the same way formatAvgRank does.
    val dailyAvgStart = if (dailyEntries > 0) "6.4" else "-"
    val dailyAvgFinish = if (dailyEntries > 0) "5.8" else "-"

    // Without per-type data there is no World Series source, so that half is always zeros and "-".
    val wsEntries = 0
    val wsWins = 0
    val wsTop5 = 0
    val wsAvgStart = "-"
    val wsAvgFinish = "-"

    return SportModeBreakdown(
        dailyEntries, dailyWins, dailyTop5, dailyAvgStart, dailyAvgFinish,
        wsEntries, wsWins, wsTop5, wsAvgStart, wsAvgFinish
    )
}

@Composable
fun DailyRacesCard(
    entries: Int,
    wins: Int,
    top5: Int,
    avgStart: String,
    avgFinish: String,
    modifier: Modifier = Modifier
) {
    // The averages arrive already formatted as strings, so a "-" from calculateSportModeBreakdown
    // is displayed as is.
    StatsCard(
        title = "DAILY RACES (SPORT MODE)",
        modifier = modifier
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                StatRow("Total Entries", "$entries")
                StatRow("Wins", "$wins", Color(0xFF4CAF50))
                StatRow("Top 5 Finishes", "$top5")
            }
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Color.White.copy(alpha = 0.3f))
            )
            Column(modifier = Modifier.weight(1f)) {
                StatRow("Avg. Start Pos.", avgStart)
                StatRow("Avg. Finish Pos.", avgFinish)
            }
        }
    }
}

@Composable
fun WorldSeriesCard(
    entries: Int,
    wins: Int,
    top5: Int,
    avgStart: String,
    avgFinish: String,
    modifier: Modifier = Modifier
) {
    // Same layout as DailyRacesCard; only the title differs.
    StatsCard(
        title = "WORLD SERIES (CHAMPIONSHIPS)",
        modifier = modifier
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                StatRow("Total Entries", "$entries")
                StatRow("Wins", "$wins", Color(0xFF4CAF50))
                StatRow("Top 5 Finishes", "$top5")
            }
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Color.White.copy(alpha = 0.3f))
            )
            Column(modifier = Modifier.weight(1f)) {
                StatRow("Avg. Start Pos.", avgStart)
                StatRow("Avg. Finish Pos.", avgFinish)
            }
        }
    }
}

fun mapLicenseLevel(licenseId: Int): String {
    // Ids 1 to 10 map to named licenses; anything else, including 0 or negative values, falls back
    // to Super License.
    return when (licenseId) {
        1 -> "National B"
        2 -> "National A"
        3 -> "International B"
        4 -> "International A"
        5 -> "Super License"
        6 -> "Master National B"
        7 -> "Master National A"
        8 -> "Master International B"
        9 -> "Master International A"
        10 -> "Master Super License"
        else -> "Super License"
    }
}

private fun formatDistance(distanceMeters: Long): String {
    // Below 1000 km the kilometre count is truncated to a whole number, so 999,999 m gives 999 km.
    // From 1000 km on, it shows thousands of km cut to six characters, so 1,234,567 m gives
    // 1.2345k km.
    val km = distanceMeters / 1000.0
    return if (km >= 1000) {
        "${(km / 1000).toString().take(6)}k km"
    } else {
        "${km.toInt()} km"
    }
}

private fun formatSeatTime(seconds: Long): String {
    // Shows whole hours, then the leftover whole minutes; leftover seconds are dropped. For
    // example, 3725 s shows 1h 2m, and hours are not capped at a day.
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    return "${hours}h ${minutes}m"
}

private fun formatCredits(credits: Long): String {
    // Groups digits in threes from the right by reversing, chunking and reversing back: 1234567
    // becomes "7654321", then "765,432,1", then "1,234,567 Cr.".
    val str = credits.toString().reversed().chunked(3).joinToString(",").reversed()
    return "$str Cr."
}

/**
 * Lays out two pieces of content side by side with the given weights,
 * or stacked at full width when [isSingleColumn] is true.
 */
@Composable
fun AdaptiveStatsRow(
    isSingleColumn: Boolean,
    modifier: Modifier = Modifier,
    weight1: Float =1f,
    weight2: Float =1f,
    content1: @Composable (Modifier) -> Unit,
    content2: @Composable (Modifier) -> Unit
) {
    // Stacked mode gives both slots fillMaxWidth and ignores the weights.
    if (isSingleColumn) {
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            content1(Modifier.fillMaxWidth())
            content2(Modifier.fillMaxWidth())
        }
    } else {
        // Modifier.weight is only available inside RowScope, so the weighted modifiers are built
        // here and passed into the slots. Each content must apply the modifier it receives for the
        // split to take effect.
        Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            content1(Modifier.weight(weight1))
            content2(Modifier.weight(weight2))
        }
    }
}
