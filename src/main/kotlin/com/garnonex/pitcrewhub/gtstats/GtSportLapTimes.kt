package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService

/** A lap time in milliseconds as "m:ss.SSS", e.g. 92345 gives "1:32.345"; "-" for 0 or less. */
fun formatScoreMs(scoreMs: Long): String {
    if (scoreMs <= 0L) return "-"
    return "%d:%02d.%03d".format(scoreMs / 60_000L, (scoreMs / 1000L) % 60L, scoreMs % 1000L)
}

/** The inverse of formatScoreMs ("1:32.345" or "32.345"); 0 for anything else. */
fun parseLapTimeToMs(timeStr: String): Long {
    val match = Regex("""^\s*(?:(\d+):)?(\d{1,2})\.(\d{1,3})\s*$""").find(timeStr) ?: return 0L
    val (minutes, seconds, fraction) = match.destructured
    return (minutes.toLongOrNull() ?: 0L) * 60_000L + seconds.toLong() * 1000L + fraction.padEnd(3, '0').toLong()
}

/**
 * The tier of a time trial time: the board's own classification when it has one; else against
 * the gold, silver and bronze target times; else by its gap to P1 (from the cached first page, or
 * the live one with a game session): within 3 %, 5 % and 10 %; else by rank.
 */
suspend fun resolveTimeTrialTierBadge(
    boardId: String,
    userScoreMs: Long,
    rank: Int,
    goldRankScore: String,
    silverRankScore: String,
    bronzeRankScore: String,
    classificationStr: String,
    hasSonyCreds: Boolean,
    sonyAuthService: SonyAuthService
): String {
    if (classificationStr.isNotBlank()) return classificationStr
    val targets = listOf(goldRankScore, silverRankScore, bronzeRankScore).map { parseLapTimeToMs(it) }
    val ratio: Double? = if (targets.all { it > 0L }) {
        null
    } else {
        val p1Ms = GtSportCacheManager.loadTimeTrialRanks(boardId, 0, true)?.entries?.firstOrNull()?.let { parseLapTimeToMs(it.timeStr) }
            ?: if (hasSonyCreds) sonyAuthService.fetchLiveLeaderboard(boardId, 0, false)?.firstOrNull()?.score else null
        if (p1Ms != null && p1Ms > 0L && userScoreMs > 0L) userScoreMs.toDouble() / p1Ms * 100.0 else null
    }
    return when {
        userScoreMs > 0L && ratio == null && targets.all { it > 0L } -> when {
            userScoreMs <= targets[0] -> "Gold (Top 3%) 🏆"
            userScoreMs <= targets[1] -> "Silver (Top 5%) 🥈"
            userScoreMs <= targets[2] -> "Bronze (Top 10%) 🥉"
            else -> rankTierLabel(rank)
        }
        ratio != null && ratio <= 103.0 -> "Gold (Top 3%) 🏆"
        ratio != null && ratio <= 105.0 -> "Silver (Top 5%) 🥈"
        ratio != null && ratio <= 110.0 -> "Bronze (Top 10%) 🥉"
        else -> rankTierLabel(rank)
    }
}

private fun rankTierLabel(rank: Int): String = when {
    rank in 1..10 -> "Top 10 Leaderboard 🏆"
    rank in 11..100 -> "Top 100 Leaderboard 🏅"
    rank in 101..1000 -> "Top 1,000 Leaderboard \uD83C\uDF96\uFE0F"
    else -> "Ranked"
}
