package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.CarInfoDao

// SECTION: Daily Race Result Fetch
// Goal:
//   - Per-race lookup. P1 comes from the race leaderboard, the cached daily ranks
//     or the Sony backend; the user's own result comes from the cached daily ranks,
//     then the per-user Sony ranking, then the live leaderboard.
//
// Args:
//   - race: DailyRaceSpec describing the race to fetch
//   - list: full UserActiveEventRank list, used to skip races already present
//   - candidateIds: ids that count as "user" for the cache lookup
//   - hasSonyCreds: gates the Sony lookups for the user's own result
//   - candidateSonyUserIds: Sony user ids tried one by one on the backend
//   - lowerCandidateIds: lowercased ids matched against the live leaderboard
//
// Returns a populated UserActiveEventRank when the driver has a known rank for
// this race, or null when no result is found for them on this board.
class DailyRaceResultFetch(
    private val race: DailyRaceSpec,
    private val list: List<UserActiveEventRank>,
    private val sonyAuthService: SonyAuthService,
    private val carDao: CarInfoDao,
    private val candidateIds: Set<String>,
    private val currentDriverId: String?,
    private val activeDriverName: String,
    private val hasSonyCreds: Boolean,
    private val candidateSonyUserIds: Set<String>,
    private val lowerCandidateIds: Set<String>
) {
    /**
     * Sources are tried in order and the first hit wins: cached daily ranks, then per-user Sony
     * ranking, then a live leaderboard match. Returns null for a blank board id, for a title
     * already in list, or when no source finds the driver.
     */
    suspend fun fetch(): UserActiveEventRank? {
        if (race.boardId.isBlank()) return null
        // Skip races already in the list.
        if (list.any { it.eventTitle == race.title }) return null

        // P1 for this specific daily race board
        var p1DailyEntry = race.leaderboard.firstOrNull()
        if (p1DailyEntry == null) {
            val fetched = GtSportCacheManager.loadDailyRaceRanks(race.boardId, 0, true)
            p1DailyEntry = fetched?.entries?.firstOrNull()
        }
        
        if (p1DailyEntry == null && race.boardId.isNotBlank()) {
            try {
                val p1Res = sonyAuthService.fetchBackendLeaderboardResult(race.boardId, 0)
                p1Res?.entries?.firstOrNull()?.let { p1 ->
                    val cId = p1.ranking_stats?.car_code ?: 0
                    val carM = if (cId > 0) carDao.getCarById(cId) else null
                    // A display rank of zero or less is shown as 1. The car name falls back to
                    // "Car #id" when there is a code, else to "Sport Car".
                    p1DailyEntry = DailyRaceLeaderboardEntry(
                        if (p1.display_rank > 0) p1.display_rank else 1,
                        p1.user?.nick_name ?: "",
                        p1.user?.np_online_id ?: "",
                        p1.user?.country_code ?: "",
                        formatScoreMs(p1.score),
                        "",
                        cId,
                        carM?.name ?: if (cId > 0) "Car #$cId" else "Sport Car",
                        "",
                        p1.user?.country_code ?: "",
                        "",
                        "",
                        "",
                        ""
                    )
                }
            } catch (e: Exception) {
                // P1 stays unresolved; the fields below fall back to empty values.
            }
        }
        
        // A blank nickname falls back to the online id. If P1 was never resolved, every P1 field
        // is an empty string.
        val p1DriverName = p1DailyEntry?.nickname?.ifBlank { p1DailyEntry?.npOnlineId } ?: ""
        val p1Nationality = p1DailyEntry?.countryName?.ifBlank { p1DailyEntry?.countryCode } ?: ""
        val p1TimeStr = p1DailyEntry?.timeStr ?: ""
        val p1CarName = p1DailyEntry?.carName ?: ""

        // Reference time of P1: from the resolved P1 entry, else from the race's own leaderboard
        var effectiveTopScore = if (p1TimeStr.isNotBlank()) {
            parseLapTimeToMs(p1TimeStr)
        } else {
            if (race.leaderboard.isNotEmpty()) parseLapTimeToMs(race.leaderboard.first().timeStr) else 0L
        }


        // Source 1: cached daily ranks
        val cached = GtSportCacheManager.findUserInDailyRanks(race.boardId, candidateIds)
        // A cached hit returns here, so the Sony lookups below run only when the cache has no
        // entry for the user.
        if (cached != null) {
            val actualMs = parseLapTimeToMs(cached.timeStr)
            // The delta is non-zero only when the user is slower than a known P1. A diff of 1234
            // ms reads "+1.234 s". A tie, a faster time or an unknown P1 all read "+0.000 s".
            val deltaVsP1 = if (effectiveTopScore > 0 && actualMs > effectiveTopScore) {
                val diff = actualMs - effectiveTopScore
                "+${diff / 1000.0} s"
            } else {
                "+0.000 s"
            }
            // The ratio is the user's time as a percent of P1's. For 92000 ms against 90000 ms it
            // is 102.22, shown as "+2.22% vs #1" after cutting to two decimals. Without a P1 time
            // the ratio is 100.
            val ratio = if (effectiveTopScore > 0L) (actualMs.toDouble() / effectiveTopScore.toDouble()) * 100.0 else 100.0
            val pctStr = if (effectiveTopScore > 0L && actualMs > 0L) {
                if (actualMs > effectiveTopScore) {
                    val offset = ratio - 100.0
                    "+${(offset * 100).toLong() / 100.0}% vs #1"
                } else {
                    "P1 Overall 👑"
                }
            } else ""
            
            val rankLabel = when {
                cached.rank <= 10 -> "Top 10 Leaderboard 🏆"
                cached.rank <= 100 -> "Top 100 Leaderboard 🏅"
                cached.rank <= 1000 -> "Top 1,000 Leaderboard \uD83C\uDF96\uFE0F"
                else -> ""
            }
            // Percentage bands are checked before rank tiers, so a close time earns Gold even at a
            // deep rank. Past 110% the label falls back to the rank tier, then to "Top X% Tier",
            // with the offset cut to one decimal: ratio 112.37 gives "Top 12.3% Tier".
            val hasRatio = effectiveTopScore > 0L && actualMs > 0L
            val classLabel = if (hasRatio && ratio <= 103.0) "Gold (Top 3%) 🏆" else if (hasRatio && ratio <= 105.0) "Silver (Top 5%) 🥈" else if (hasRatio && ratio <= 110.0) "Bronze (Top 10%) 🥉" else if (cached.rank <= 10) "Top 10 Leaderboard 🏆" else if (cached.rank <= 100) "Top 100 Leaderboard 🏅" else if (cached.rank <= 1000) "Top 1,000 Leaderboard \uD83C\uDF96\uFE0F" else if (hasRatio) "Top ${(((ratio - 100.0) * 10).toInt()) / 10.0}% Tier" else rankLabel

            // A result with no parsed time is still returned but is never submitted.
            if (actualMs > 0L) {
                try {
                    // Without a driver id, the display name is sent as the online id.
                    val driverOid = currentDriverId ?: activeDriverName
                    CrowdsourcedSyncWorker.submitUserActiveRank(
                        eventId = race.boardId,
                        rank = cached.rank,
                        driverKey = driverOid,
                        driverName = activeDriverName,
                        country = "",
                        timeMs = actualMs.toInt(),
                        carId = cached.carId.toString(),
                        carName = cached.carName,
                        deltaMs = if (effectiveTopScore > 0 && actualMs > effectiveTopScore) (actualMs - effectiveTopScore).toInt() else 0,
                        percentageVsP1 = ratio,
                        updateDate = cached.registeredDate
                    )
                } catch (e: Exception) {
                    // Submission is best effort; the result is returned either way.
                }
            }

            return UserActiveEventRank(
                eventTitle = race.title,
                eventType = "Daily Race",
                trackName = race.trackName,
                bestTimeStr = cached.timeStr,
                rankDisplay = "Rank #${cached.rank}",
                tierBadge = rankLabel,
                carName = cached.carName.ifBlank { "Sport Car" },
                isLiveSportMode = true,
                rank = cached.rank,
                scoreMs = actualMs,
                deltaToP1 = deltaVsP1,
                percentageToP1 = pctStr,
                classification = classLabel,
                p1DriverName = p1DriverName,
                p1Nationality = p1Nationality,
                p1TimeStr = p1TimeStr,
                p1CarName = p1CarName,
                eventId = race.id,
                boardId = race.boardId
            )
        }

        // Source 2: per-user Sony ranking lookup, only with Sony credentials
        if (!hasSonyCreds || candidateSonyUserIds.isEmpty()) return null
        var backendEntry: SonyAuthService.RankingEntry? = null
        // Stops at the first Sony id with a positive score. A zero score counts as not ranked, so
        // the loop moves on to the next id.
        for (sonyUserId in candidateSonyUserIds) {
            val e = sonyAuthService.fetchUserRanking(race.boardId, sonyUserId)
            if (e != null && e.score > 0L) {
                backendEntry = e
                break
            }
        }
        // This is reached only when no Sony id returned a positive score.
        if (backendEntry == null) {
            // Last-ditch live leaderboard match by online id, nickname or user id
            val rows = sonyAuthService.resolveLiveLeaderboard(race.boardId)
            // The first row whose online id, nickname or user id matches wins. Row values are
            // lowercased here, so lowerCandidateIds must hold lowercase values or nothing will
            // match.
            backendEntry = rows?.firstOrNull { row ->
                val u = row.user
                u?.np_online_id?.lowercase()?.let { lowerCandidateIds.contains(it) } == true ||
                        u?.nick_name?.lowercase()?.let { lowerCandidateIds.contains(it) } == true ||
                        u?.user_id?.lowercase()?.let { lowerCandidateIds.contains(it) } == true
            }
        }
        // When no source matches, the driver has no result on this board.
        val entry = backendEntry ?: return null

        // User is ranked on this board. Resolve car name and emit result.
        val carId = entry.ranking_stats?.car_code ?: 0
        val carEntity = if (carId > 0) carDao.getCarById(carId) else null
        val carName: String = carEntity?.name ?: if (carId > 0) "Car #$carId" else "Sport Car"
        // A display rank of zero or less is reported as rank 1.
        val displayRank = if (entry.display_rank > 0) entry.display_rank else 1
        val userActualMs = entry.score

        val rankPosLabel = when {
            displayRank <= 10 -> "Top 10 Leaderboard 🏆"
            displayRank <= 100 -> "Top 100 Leaderboard 🏅"
            displayRank <= 1000 -> "Top 1,000 Leaderboard \uD83C\uDF96\uFE0F"
            else -> ""
        }

        // Calculate dynamic Delta to P1 string
        val deltaVsP1 = when {
            effectiveTopScore > 0 && userActualMs > effectiveTopScore -> {
                val diff = userActualMs - effectiveTopScore
                "+${diff / 1000.0} s"
            }
            else -> "+0.000 s"
        }

        val ratio = if (effectiveTopScore > 0L) (userActualMs.toDouble() / effectiveTopScore.toDouble()) * 100.0 else 100.0
        val rawPctStr = if (effectiveTopScore > 0L && userActualMs > 0L) {
            if (userActualMs > effectiveTopScore) {
                val offset = ratio - 100.0
                "+${(offset * 100).toLong() / 100.0}% vs #1"
            } else {
                "P1 Overall 👑"
            }
        } else ""

        // Same badge order as the cached path: percentage bands first, then rank tiers, then the
        // "Top X% Tier" label.
        val hasRatio = effectiveTopScore > 0L && userActualMs > 0L
        val classLabel = if (hasRatio && ratio <= 103.0) "Gold (Top 3%) 🏆" else if (hasRatio && ratio <= 105.0) "Silver (Top 5%) 🥈" else if (hasRatio && ratio <= 110.0) "Bronze (Top 10%) 🥉" else if (displayRank <= 10) "Top 10 Leaderboard 🏆" else if (displayRank <= 100) "Top 100 Leaderboard 🏅" else if (displayRank <= 1000) "Top 1,000 Leaderboard \uD83C\uDF96\uFE0F" else if (hasRatio) "Top ${(((ratio - 100.0) * 10).toInt()) / 10.0}% Tier" else rankPosLabel

        if (userActualMs > 0L) {
            try {
                val driverOid = currentDriverId ?: activeDriverName
                CrowdsourcedSyncWorker.submitUserActiveRank(
                    eventId = race.boardId,
                    rank = displayRank,
                    driverKey = driverOid,
                    driverName = activeDriverName,
                    country = "",
                    timeMs = userActualMs.toInt(),
                    carId = carId.toString(),
                    carName = carName,
                    deltaMs = if (effectiveTopScore > 0 && userActualMs > effectiveTopScore) (userActualMs - effectiveTopScore).toInt() else 0,
                    percentageVsP1 = ratio,
                    updateDate = entry.update_time
                )
            } catch (e: Exception) {
                // Submission is best effort; the result is returned either way.
            }
        }

        return UserActiveEventRank(
            eventTitle = race.title,
            eventType = "Daily Race",
            trackName = race.trackName,
            bestTimeStr = formatScoreMs(entry.score),
            rankDisplay = "Rank #$displayRank",
            tierBadge = rankPosLabel,
            carName = carName,
            isLiveSportMode = true,
            rank = displayRank,
            scoreMs = userActualMs,
            deltaToP1 = deltaVsP1,
            percentageToP1 = rawPctStr,
            classification = classLabel,
            p1DriverName = p1DriverName,
            p1Nationality = p1Nationality,
            p1TimeStr = p1TimeStr,
            p1CarName = p1CarName,
            eventId = race.id,
            boardId = race.boardId
        )
    }
}
// !SECTION
