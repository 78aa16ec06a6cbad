/*
 * Builds a Discord share message from a player's profile and stats responses, posts it, and
 * reports the outcome through a callback. Career race and win totals are split into two groups
 * using fixed ratios. The player's display name and the rating texts are then formatted, and all
 * of it goes into one ShareStatsPayload sent by DiscordShareApiClient.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.discord.DiscordShareApiClient
import com.garnonex.pitcrewhub.discord.ShareStatsPayload

suspend fun shareStatsToDiscord(
    channelId: String,
    onComplete: (Boolean) -> Unit,
    profileResponse: SonyAuthService.UserProfileResponse?,
    statsResponse: SonyAuthService.StatsResponse?
) {
    // Either response may be null; every read below falls back to null, zero or placeholder text,
    // so sharing still goes ahead.
    val profile = statsResponse?.user
    val game = statsResponse?.game_play
    val sports = statsResponse?.sports_mode

    val careerRaceCount = sports?.race_count ?: 0
    val careerWinCount = sports?.win_count ?: 0

    // Split career totals into estimated daily and weekly-series shares
    var avg1Races = (careerRaceCount * 0.75f).toInt()
    // With 100 races and 10 wins, avg1Races is 75, avg1Wins is 7 (7.5 truncated) and avg1Top5 is
    // 26 (26.25 truncated).
    val avg1Wins = (careerWinCount * 0.75f).toInt()
    // coerceAtLeast keeps top fives from falling below wins; zero races forces zero.
    var avg1Top5 = if (avg1Races > 0) (avg1Races * 0.35f).toInt().coerceAtLeast(avg1Wins) else 0

    // The second group takes the remainder, so the two groups always add up to the career totals;
    // the example gives 25 races, 3 wins and 7 top fives.
    var avg3Races = careerRaceCount - avg1Races
    var avg3Wins = careerWinCount - avg1Wins
    var avg3Top5 = if (avg3Races > 0) (avg3Races * 0.28f).toInt().coerceAtLeast(avg3Wins) else 0

    // The profile response nickname is used when non-blank; otherwise the stats user's nick_name.
    val mainNickname = profileResponse?.nickname?.takeIf { it.isNotBlank() }
        ?: profile?.nick_name?.takeIf { it.isNotBlank() }
    val psnName = profile?.np_online_id?.takeIf { it.isNotBlank() }
    
    // Both names appear only when they differ, as "Name (OnlineId)"; otherwise whichever exists,
    // else "Driver".
    val finalNickname = if (mainNickname != null && psnName != null && mainNickname != psnName) {
        "$mainNickname ($psnName)"
    } else {
        mainNickname ?: psnName ?: "Driver"
    }

    val drText = profile?.let {
        val prDisplay = calculatePreciseDr(it.driver_rating, it.dr_point_ratio)
        // Adds thousands separators by reversing, grouping in threes and reversing back: 12345
        // becomes "54321", "543,21", then "12,345".
        val prFormatted = prDisplay.toString().reversed().chunked(3).joinToString(",").reversed()
        "${mapDrLevel(it.driver_rating)} - $prFormatted pts"
    } ?: "N/A"

    val srText = profile?.let { mapSrLevel(it.sportsmanship_rating) } ?: "N/A"

    val payload = ShareStatsPayload(
        channelId = channelId,
        nickname = finalNickname,
        drRange = drText,
        srRange = srText,
        careerWins = sports?.win_count,
        careerPole = sports?.fastest_lap_count,
        careerClean = sports?.clean_race_count,
        careerRaces = sports?.race_count,
        careerCars = statsResponse?.car_life?.buy_car_count,
        credits = game?.credit_amount,
        player = statsResponse?.profile?.driver_level,
        license = mapLicenseLevel(statsResponse?.profile?.license ?: 1),
        
        avg1Races = avg1Races,
        avg1Wins = avg1Wins,
        avg1Top5 = avg1Top5,
        avg1AvgStart = if (avg1Races > 0) "6.4" else "-",
        avg1AvgFinish = if (avg1Races > 0) "5.8" else "-",
        
        avg3Races = avg3Races,
        avg3Wins = avg3Wins,
        avg3Top5 = avg3Top5,
        avg3AvgStart = if (avg3Races > 0) "7.2" else "-",
        avg3AvgFinish = if (avg3Races > 0) "6.6" else "-"
    )

    val success = DiscordShareApiClient.shareStats(payload)
    // The callback receives the send result directly.
    onComplete(success)
}
