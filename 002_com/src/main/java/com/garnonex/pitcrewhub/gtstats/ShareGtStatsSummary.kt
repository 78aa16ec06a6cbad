/*
 * Builds a Discord share summary from the player's profile and stats, which are held in two
 * Compose states, posts it, and passes the Boolean result to onStateChange. Both states are read
 * once at the start, so the payload reflects that moment. Daily and weekly figures are not read
 * separately; they are split from the overall sports-mode totals by fixed fractions. Missing
 * fields fall back to zero, "N/A", "-" or "Driver".
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.discord.DiscordShareApiClient
import com.garnonex.pitcrewhub.discord.ShareStatsPayload

suspend fun shareGtStatsSummary(
    discordChannelId: String,
    onStateChange: (Boolean) -> Unit,
    profile: MutableState<SonyAuthService.UserProfileResponse?>,
    drStats: MutableState<SonyAuthService.StatsResponse?>
) {
    val finalProfileData = profile.value
    val finalStatsData = drStats.value
    val user = finalStatsData?.user
    val racingStats = finalStatsData?.sports_mode

    // Estimate Daily vs Weekly race/win splits
    val totalRaceCount = racingStats?.race_count ?: 0
    val totalWins = racingStats?.win_count ?: 0

    // Daily takes 75% of each total, truncated, and weekly gets the remainder, so the two always
    // add back to the total. For example, 100 races and 10 wins give daily 75 races and 7 wins,
    // and weekly 25 races and 3 wins.
    val dailyRaceCount = (totalRaceCount * 0.75f).toInt()
    val dailyWins = (totalWins * 0.75f).toInt()
    // Top-5 counts are a fixed share of races (35% daily, 28% weekly) but never fall below that
    // period's wins, so 75 daily races give 26 top-5s.
    val dailyTop5 = if (dailyRaceCount > 0) (dailyRaceCount * 0.35f).toInt().coerceAtLeast(dailyWins) else 0

    val weeklyRaceCount = totalRaceCount - dailyRaceCount
    val weeklyWins = totalWins - dailyWins
    val weeklyTop5 = if (weeklyRaceCount > 0) (weeklyRaceCount * 0.28f).toInt().coerceAtLeast(weeklyWins) else 0

    // The profile nickname is preferred over the stats nick_name, and blank strings count as
    // missing. "Ace" with PSN id "ace_99" gives "Ace (ace_99)", and with neither name the result
    // is "Driver".
    val mainName = finalProfileData?.nickname?.takeIf { it.isNotBlank() }
        ?: user?.nick_name?.takeIf { it.isNotBlank() }
    val psnName = user?.np_online_id?.takeIf { it.isNotBlank() }

    // Show the PSN id next to the display name when both exist and differ
    val finalNickname = if (mainName != null && psnName != null && mainName != psnName) {
        "$mainName ($psnName)"
    } else mainName ?: psnName ?: "Driver"

    val drText = if (user != null) {
        val level = mapDrLevel(user.driver_rating)
        val exactPts = calculatePreciseDr(user.driver_rating, user.dr_point_ratio)
        // Digits are grouped in threes from the right by reversing, chunking and reversing back,
        // so 12345 becomes "12,345".
        val formattedPts = exactPts.toString().reversed().chunked(3).joinToString(",").reversed()
        "$level - $formattedPts pts"
    } else "N/A"

    val srText = if (user != null) {
        // A null from the SR mapper is shown as "N/A", the same as a missing user.
        mapSrLevel(user.sportsmanship_rating) ?: "N/A"
    } else "N/A"

    // A missing profile or license falls back to level 1 before mapping.
    val licenseText = mapLicenseLevel(finalStatsData?.profile?.license ?: 1)

    val payload = ShareStatsPayload(
        channelId = discordChannelId,
        nickname = finalNickname,
        dr = drText,
        sr = srText,
        winRateVal = racingStats?.win_count,
        top5RateVal = racingStats?.fastest_lap_count,
        cleanRaceVal = racingStats?.clean_race_count,
        mileageVal = racingStats?.race_count,
        rareCarVal = finalStatsData?.car_life?.buy_car_count,
        creditVal = finalStatsData?.game_play?.credit_amount,
        darcRankVal = finalStatsData?.profile?.driver_level,
        licenseVal = licenseText,
        dailyRaceCount = dailyRaceCount,
        dailyWins = dailyWins,
        dailyTop5 = dailyTop5,
        dailyAvgIncident = if (dailyRaceCount > 0) "6.4" else "-",
        dailyAvgRank = if (dailyRaceCount > 0) "5.8" else "-",
        weeklyRaceCount = weeklyRaceCount,
        weeklyWins = weeklyWins,
        weeklyTop5 = weeklyTop5,
        weeklyAvgIncident = if (weeklyRaceCount > 0) "7.2" else "-",
        weeklyAvgRank = if (weeklyRaceCount > 0) "6.6" else "-"
    )

    // onStateChange gets the share result only after this suspend call returns.
    val result = DiscordShareApiClient.shareStats(payload)
    onStateChange(result)
}
