/*
 * Builds a Discord share payload from the current profile and stats state, sends it, and passes
 * the result to the callback. Both MutableState values are read once at the start. Missing data
 * falls back to zero counts, "N/A" ratings, a "Driver" nickname or license level 1. Sport-mode
 * totals feed the daily and weekly breakdown. The formatted name and ratings then go into
 * ShareStatsPayload.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.discord.DiscordShareApiClient
import com.garnonex.pitcrewhub.discord.ShareStatsPayload

suspend fun shareGtStats(
    channelId: String,
    onComplete: (Boolean) -> Unit,
    profileResponse: MutableState<SonyAuthService.UserProfileResponse?>,
    statsResponse: MutableState<SonyAuthService.StatsResponse?>
) {
    val p = profileResponse.value
    val s = statsResponse.value
    val u = s?.user
    val sm = s?.sports_mode
    
    // Calculate breakdown
    val sportRaceStats = s?.sport_race_stats ?: emptyList()
    // Takes the larger of the summary count and the per-race sum, so race_count 40 with per-race
    // entries summing to 45 gives 45.
    val totalEntries = maxOf(sm?.race_count ?: 0, sportRaceStats.sumOf { it.race })
    val totalWins = maxOf(sm?.win_count ?: 0, sportRaceStats.sumOf { it.win })
    val breakdown = calculateSportModeBreakdown(totalEntries, totalWins, sportRaceStats)

    val mainName = p?.nickname?.takeIf { it.isNotBlank() } ?: u?.nick_name?.takeIf { it.isNotBlank() }
    val psnName = u?.np_online_id?.takeIf { it.isNotBlank() }
    // Both names are shown only when both exist and differ, e.g. "Ace (ace_psn)". Otherwise
    // whichever exists is used.
    val finalNickname = if (mainName != null && psnName != null && mainName != psnName) {
        "$mainName ($psnName)"
    } else {
        mainName ?: psnName ?: "Driver"
    }

    val drText = if (u != null) {
        val drVal = calculatePreciseDr(u.driver_rating, u.dr_point_ratio)
        // Adds thousands separators by reversing, chunking by three and reversing back: 12345
        // becomes "54321", then "543,21", then "12,345".
        val formattedDrVal = drVal.toString().reversed().chunked(3).joinToString(",").reversed()
        "${mapDrLevel(u.driver_rating)} - $formattedDrVal pts"
    } else "N/A"

    val srText = u?.let { mapSrLevel(it.sportsmanship_rating) } ?: "N/A"
    val licenseLevel = mapLicenseLevel(s?.profile?.license ?: 1)

    val payload = ShareStatsPayload(
        channelId = channelId,
        nickname = finalNickname,
        driverRating = drText,
        sportsmanshipRating = srText,
        winCount = sm?.win_count,
        fastestLapCount = sm?.fastest_lap_count,
        cleanRaceCount = sm?.clean_race_count,
        raceCount = sm?.race_count,
        garageSize = s?.car_life?.buy_car_count,
        credits = s?.game_play?.credit_amount,
        collectorLevel = s?.profile?.driver_level,
        license = licenseLevel,
        
        dailyEntries = breakdown.dailyEntries,
        dailyWins = breakdown.dailyWins,
        dailyTop5 = breakdown.dailyTop5,
        dailyAvgStart = breakdown.dailyAvgStart,
        dailyAvgFinish = breakdown.dailyAvgFinish,
        
        wsEntries = breakdown.wsEntries,
        wsWins = breakdown.wsWins,
        wsTop5 = breakdown.wsTop5,
        wsAvgStart = breakdown.wsAvgStart,
        wsAvgFinish = breakdown.wsAvgFinish
    )
    
    // onComplete runs only after shareStats returns, and receives its boolean unchanged.
    val success = DiscordShareApiClient.shareStats(payload)
    onComplete(success)
}
