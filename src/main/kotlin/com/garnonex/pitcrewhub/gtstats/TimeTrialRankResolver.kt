/*
 * Builds a ranking card for a time trial that the caller's list does not already show, or returns
 * null when the event is listed, has no board id or the user cannot be found. It first picks the
 * P1 entry from the spec's own leaderboard, then the cached ranks, then the backend's first page,
 * and parses that entry's lap time as the reference score. The user is looked up in the cache
 * first; only on a miss, and only with Sony credentials, does it query per-user rankings and then
 * scan the live leaderboard. Either path computes a tier badge, a delta and a percentage against
 * P1, submits the result to the crowdsourced worker on a best-effort basis, and returns a
 * UserActiveEventRank.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.CarInfoDao

/**
 * Resolves the user's rank for a time trial event that is not yet represented in [list].
 *
 * Returns a [UserActiveEventRank] if the user is found in the leaderboard,
 * along with the P1 driver, lap time, country and car.
 * Otherwise returns null.
 */
internal suspend fun resolveTimeTrialRank(
        tt: TimeTrialSpec,
        list: List<UserActiveEventRank>,
        sonyAuthService: SonyAuthService,
        carDao: CarInfoDao,
        candidateIds: Set<String>,
        hasSonyCreds: Boolean,
        currentDriverId: String?,
        activeDriverName: String,
        candidateSonyUserIds: Set<String>,
        lowerCandidateIds: Set<String>
): UserActiveEventRank? {
    // Every cache lookup and API call below is keyed by the board id, so a blank one ends the
    // search before any I/O happens.
    if (tt.boardId.isBlank()) return null

    // Check if this TT is already represented in list
    if (list.any {
                // A matching title alone is enough to count as a duplicate. Board ids and event
                // ids only match when both sides are non-blank, so two empty ids are never taken
                // as the same event.
                it.eventType == "Time Trial" &&
                        (it.eventTitle == tt.title ||
                                (it.boardId.isNotBlank() &&
                                        tt.boardId.isNotBlank() &&
                                        it.boardId == tt.boardId) ||
                                (it.eventId.isNotBlank() &&
                                        tt.id.isNotBlank() &&
                                        it.eventId == tt.id))
            }
    )
            // The caller gets the same null here as when the user is not found, so it cannot tell
            // "already listed" from "no rank".
            return null

    // Populate #1 times / countries
    val p1TtEntry =
            tt.leaderboard.firstOrNull()
                    ?: GtSportCacheManager.loadTimeTrialRanks(tt.boardId, 0, true)?.entries?.firstOrNull()
                            ?: if (tt.boardId.isNotBlank()) {
                                // This is the third fallback, page 0 of the backend leaderboard.
                                // Any exception becomes null, which leaves every P1 field empty
                                // instead of failing the whole card.
                                try {
                                    val backendResult =
                                            sonyAuthService.fetchBackendLeaderboardResult(tt.boardId, 0)
                                    backendResult?.entries?.firstOrNull()?.let { backendFirst ->
                                        val carCode = backendFirst.ranking_stats?.car_code ?: 0
                                        val carEntity =
                                                if (carCode > 0) carDao.getCarById(carCode) else null
                                        // A display rank of 0 or below is stored as 1. The backend
                                        // country code fills two positional slots, so both country
                                        // fields on the entry carry the same value.
                                        TimeTrialLeaderboardEntry(
                                                if (backendFirst.display_rank > 0) backendFirst.display_rank else 1,
                                                backendFirst.user?.nick_name ?: "",
                                                backendFirst.user?.np_online_id ?: "",
                                                backendFirst.user?.country_code ?: "",
                                                formatScoreMs(backendFirst.score),
                                                "",
                                                carCode,
                                                carEntity?.name ?: if (carCode > 0) "Car #$carCode" else "Time Trial Car",
                                                "",
                                                backendFirst.user?.country_code ?: "",
                                                "",
                                                "",
                                                "",
                                                ""
                                        )
                                    }
                                } catch (e: Exception) {
                                    null
                                }
                            } else {
                                null
                            }
    // A blank nickname falls back to the online id. With no P1 entry at all, the name is an empty
    // string.
    val p1DriverName =
            p1TtEntry?.nickname?.let { if (it.isNotBlank()) it else p1TtEntry?.npOnlineId ?: "" }
                    ?: ""
    // A blank country name falls back to the country code, and then to an empty string.
    val p1Nationality =
            p1TtEntry?.countryName?.let { if (it.isNotBlank()) it else p1TtEntry?.countryCode ?: "" }
                    ?: ""
    val p1TimeStr = p1TtEntry?.timeStr ?: ""
    val p1CarName = p1TtEntry?.carName ?: ""

    // The reference score is the parsed P1 time in milliseconds. When it resolves to 0, the delta
    // and percentage calculations below show neutral values instead of a comparison.
    val effectiveTopScore =
            if (p1TimeStr.isNotBlank()) parseLapTimeToMs(p1TimeStr)
            else if (tt.leaderboard.isNotEmpty()) parseLapTimeToMs(tt.leaderboard.first().timeStr)
            else 0L

    // A cache hit for any candidate id skips every network call and goes straight to the else
    // branch.
    val cachedUser = GtSportCacheManager.findUserInTimeTrialRanks(tt.boardId, candidateIds)
    if (cachedUser == null) {
        // With no cache hit and no Sony credentials, nothing else is tried and the function
        // reaches the final null.
        if (hasSonyCreds) {
            // Skip the API calls if there are no Sony user ID candidates.
            var userEntry: SonyAuthService.RankingEntry? = null
            if (candidateSonyUserIds.isNotEmpty()) {
                // Candidates are tried in set iteration order. The first result with a positive
                // score wins, and a result with a score of 0 is treated as no record, so the loop
                // moves on.
                for (sId in candidateSonyUserIds) {
                    val fetched = sonyAuthService.fetchUserRanking(tt.boardId, sId)
                    if (fetched != null && fetched.score > 0L) {
                        userEntry = fetched
                        break
                    }
                }
                if (userEntry == null) {
                    // The live leaderboard is scanned only when no per-user lookup returned a
                    // score. Entry fields are lowercased before comparison, so lowerCandidateIds
                    // must already hold lowercase values for a match to happen.
                    val liveList = sonyAuthService.resolveLiveLeaderboard(tt.boardId)
                    userEntry =
                            liveList?.find {
                                // An entry with no user object never matches.
                                it.user?.let { u ->
                                    (u.np_online_id?.lowercase()?.let {
                                        lowerCandidateIds.contains(it)
                                    }
                                            == true ||
                                            u.nick_name?.lowercase()?.let {
                                                lowerCandidateIds.contains(it)
                                            }
                                            == true ||
                                            u.user_id?.lowercase()?.let {
                                                lowerCandidateIds.contains(it)
                                            }
                                            == true)
                                } ?: false
                            }
                }
            }

            if (userEntry != null) {
                // Like the P1 fallback, a car code of 0 skips the DAO and the name becomes "Time
                // Trial Car". Unlike the P1 fallback, there is no "Car #N" form here.
                val carCode = userEntry.ranking_stats?.car_code ?: 0
                val carEntity = if (carCode > 0) carDao.getCarById(carCode) else null
                val carName = carEntity?.name ?: "Time Trial Car"
                val timeStr = formatScoreMs(userEntry.score)
                // A non-positive display rank is shown as rank 1.
                val rankNum = if (userEntry.display_rank > 0) userEntry.display_rank else 1
                val userScoreMs = userEntry.score

                // Live ranking results carry no classification text, so an empty string is passed
                // and the badge has to come from the score, the rank and the tier targets.
                val tierBadge = resolveTimeTrialTierBadge(
                    boardId = tt.boardId,
                    userScoreMs = userScoreMs,
                    rank = rankNum,
                    goldRankScore = tt.goldTarget,
                    silverRankScore = tt.silverTarget,
                    bronzeRankScore = tt.bronzeTarget,
                    classificationStr = "",
                    hasSonyCreds = hasSonyCreds,
                    sonyAuthService = sonyAuthService
                )

                // Example: the user has 92,345 ms and P1 has 90,000 ms, giving "+2.345 s". The
                // value is a plain Double string, so 2,000 ms prints as "+2.0 s". A time equal to
                // or faster than P1, or an unknown P1 time, gives "+0.000 s".
                val deltaToP1 =
                        if (effectiveTopScore > 0 && userScoreMs > effectiveTopScore) {
                            val diff = userScoreMs - effectiveTopScore
                            "+${diff / 1000.0} s"
                        } else {
                            "+0.000 s"
                        }
                // The user's time as a percentage of P1's time. This same value is sent to the
                // sync worker, and it is 100.0 when P1 is unknown.
                val ratio =
                        if (effectiveTopScore > 0) (userScoreMs.toDouble() / effectiveTopScore * 100.0)
                        else 100.0
                // The excess over 100% is cut down to two decimals. In the example above,
                // 102.6055… becomes (2.6055 × 100).toLong() = 260, which is 2.6, giving "+2.6% vs
                // #1". A time equal to or faster than P1 gets the P1 Overall label, and an unknown
                // score on either side leaves the text empty.
                val percentageToP1 =
                        if (effectiveTopScore > 0 && userScoreMs > 0) {
                            if (userScoreMs > effectiveTopScore) {
                                "+${((ratio - 100.0) * 100).toLong() / 100.0}% vs #1"
                            } else {
                                "P1 Overall \uD83D\uDC51"
                            }
                        } else {
                            ""
                        }

                // Only positive scores are reported. Any exception from the submission is
                // swallowed, so a reporting failure never prevents the card from being returned.
                if (userScoreMs > 0) {
                    try {
                        // The delta is in whole milliseconds and is 0 when the user matches or
                        // beats P1, or when P1 is unknown.
                        val delta =
                                if (effectiveTopScore > 0 && userScoreMs > effectiveTopScore) {
                                    (userScoreMs - effectiveTopScore).toInt()
                                } else 0
                        // The driver key prefers the current driver id and falls back to the
                        // display name.
                        val s2 = currentDriverId ?: activeDriverName
                        CrowdsourcedSyncWorker.submitUserActiveRank(
                                eventId = tt.boardId,
                                rank = rankNum,
                                driverKey = s2,
                                driverName = activeDriverName,
                                country = "",
                                timeMs = userScoreMs.toInt(),
                                carId = carCode.toString(),
                                carName = carName,
                                deltaMs = delta,
                                percentageVsP1 = ratio,
                                updateDate = userEntry.update_time
                        )
                    } catch (e: Exception) {}
                }

                // On this path the classification is simply the computed tier badge.
                val card =
                        UserActiveEventRank(
                                eventTitle = tt.title,
                                eventType = "Time Trial",
                                trackName = tt.trackName,
                                bestTimeStr = timeStr,
                                rankDisplay = "Rank #$rankNum",
                                tierBadge = tierBadge,
                                carName = carName,
                                isLiveSportMode = true,
                                rank = rankNum,
                                scoreMs = userScoreMs,
                                deltaToP1 = deltaToP1,
                                percentageToP1 = percentageToP1,
                                classification = tierBadge,
                                p1DriverName = p1DriverName,
                                p1Nationality = p1Nationality,
                                p1TimeStr = p1TimeStr,
                                p1CarName = p1CarName,
                                eventId = tt.id,
                                boardId = tt.boardId
                        )
                return card
            }
        }
    } else {
        // User is found in cache
        val userScoreMs = parseLapTimeToMs(cachedUser.timeStr)
        // Unlike the live path, the cached classification is passed in, so the badge resolver can
        // use it.
        val tierBadge =
                resolveTimeTrialTierBadge(
                        boardId = tt.boardId,
                        userScoreMs = userScoreMs,
                        rank = cachedUser.rank,
                        goldRankScore = tt.goldTarget,
                        silverRankScore = tt.silverTarget,
                        bronzeRankScore = tt.bronzeTarget,
                        classificationStr = cachedUser.classification,
                        hasSonyCreds = hasSonyCreds,
                        sonyAuthService = sonyAuthService
                )
        // Same delta rule as the live path, applied to the cached time after it is parsed to
        // milliseconds.
        val deltaToP1 =
                if (effectiveTopScore > 0 && userScoreMs > effectiveTopScore) {
                    val diff = userScoreMs - effectiveTopScore
                    "+${diff / 1000.0} s"
                } else {
                    "+0.000 s"
                }
        // Same ratio as the live path, and 100.0 when P1 is unknown.
        val ratio =
                if (effectiveTopScore > 0) (userScoreMs.toDouble() / effectiveTopScore * 100.0)
                else 100.0
        // Same two-decimal truncation and P1 label rules as the live path.
        val percentageToP1 =
                if (effectiveTopScore > 0 && userScoreMs > 0) {
                    if (userScoreMs > effectiveTopScore) {
                        "+${((ratio - 100.0) * 100).toLong() / 100.0}% vs #1"
                    } else {
                        "P1 Overall \uD83D\uDC51"
                    }
                } else {
                    ""
                }

        // Submit the user's rank to the crowdsourced sync worker
        if (userScoreMs > 0) {
            // This is also best effort. The cached registered date is sent as the update date, and
            // the car id comes from the cached entry.
            try {
                val delta =
                        if (effectiveTopScore > 0 && userScoreMs > effectiveTopScore) {
                            (userScoreMs - effectiveTopScore).toInt()
                        } else 0
                val s2 = currentDriverId ?: activeDriverName
                CrowdsourcedSyncWorker.submitUserActiveRank(
                        eventId = tt.boardId,
                        rank = cachedUser.rank,
                        driverKey = s2,
                        driverName = activeDriverName,
                        country = "",
                        timeMs = userScoreMs.toInt(),
                        carId = cachedUser.carId.toString(),
                        carName = cachedUser.carName,
                        deltaMs = delta,
                        percentageVsP1 = ratio,
                        updateDate = cachedUser.registeredDate
                )
            } catch (e: Exception) {}
        }

        // The cached time string is shown as-is, not reformatted. A blank car name falls back to
        // "Time Trial Car", and a non-blank cached classification takes priority over the computed
        // badge.
        val card =
                UserActiveEventRank(
                        eventTitle = tt.title,
                        eventType = "Time Trial",
                        trackName = tt.trackName,
                        bestTimeStr = cachedUser.timeStr,
                        rankDisplay = "Rank #${cachedUser.rank}",
                        tierBadge = tierBadge,
                        carName =
                                if (cachedUser.carName.isNotBlank()) cachedUser.carName
                                else "Time Trial Car",
                        isLiveSportMode = true,
                        rank = cachedUser.rank,
                        scoreMs = userScoreMs,
                        deltaToP1 = deltaToP1,
                        percentageToP1 = percentageToP1,
                        classification =
                                if (cachedUser.classification.isBlank()) tierBadge
                                else cachedUser.classification,
                        p1DriverName = p1DriverName,
                        p1Nationality = p1Nationality,
                        p1TimeStr = p1TimeStr,
                        p1CarName = p1CarName,
                        eventId = tt.id,
                        boardId = tt.boardId
                )
        return card
    }

    // Reached when the cache missed and either there are no Sony credentials, there are no Sony
    // user id candidates, or no remote lookup found the user.
    return null
}
