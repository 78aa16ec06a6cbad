package com.garnonex.pitcrewhub.auth

fun SonyAuthService.BackendProfileDto.toStatsResponse(): SonyAuthService.StatsResponse {
    // Sport race entries appear only if some daily or ws count is positive; with all counts zero,
    // the average ranks are dropped too.
    val sportRaceStats =
        if (
            dailyRaceCount > 0 ||
            wsRaceCount > 0 ||
            dailyWinCount > 0 ||
            wsWinCount > 0 ||
            dailyTop5Count > 0 ||
            wsTop5Count > 0 ||
            dailyPoleCount > 0 ||
            wsPoleCount > 0
        ) {
            listOf(
                SonyAuthService.SportRaceStatsEntry(
                    eventGroupId = 1,
                    raceCount = dailyRaceCount,
                    winCount = dailyWinCount,
                    top5Count = dailyTop5Count,
                    poleCount = dailyPoleCount,
                    averageQualifyPosition = dailyAvgQualifyRank,
                    averageRacePosition = dailyAvgRank
                ),
                SonyAuthService.SportRaceStatsEntry(
                    eventGroupId = 2,
                    raceCount = wsRaceCount,
                    winCount = wsWinCount,
                    top5Count = wsTop5Count,
                    poleCount = wsPoleCount,
                    averageQualifyPosition = wsAvgQualifyRank,
                    averageRacePosition = wsAvgRank
                )
            )
        } else {
            emptyList()
        }

    return SonyAuthService.StatsResponse(
        emptyList(),
        userStats = SonyAuthService.UserStatsDetails(
            userId = effectiveUserId,
            userName = nickname,
            onlineId = npOnlineId,
            ratingValue = driverRating,
            ratingRatio = drPointRatio,
            sportsmanshipRating = sportsmanshipRating
        ),
        sportsModeStats = SonyAuthService.SportsModeDetails(
            cleanRaceCount = cleanRaceCount,
            fastestLapCount = fastestLapCount,
            polePositionCount = polePositionCount,
            raceCount = raceCount,
            winCount = winCount
        ),
        carLifeStats = SonyAuthService.CarLifeDetails(
            garageSize = garageSize
        ),
        drivingStats = SonyAuthService.DrivingDetails(
            cumulativeDrivingDistance = distance,
            cumulativeDrivingTime = seatTime
        ),
        gamePlayStats = SonyAuthService.GamePlayDetails(
            playerCredits = credits
        ),
        profileStats = SonyAuthService.ProfileDetailsStats(
            trophyPointsSilver = collectorLevel,
            licenceNumber = license
        ),
        sportRaceStats = sportRaceStats
    )
}

fun SonyAuthService.BackendProfileDto.toUserProfileResponse(): SonyAuthService.UserProfileResponse =
    SonyAuthService.UserProfileResponse(
        userId = nickname,
        onlineId = "",
        profileDetails = SonyAuthService.ProfileDetails(null, null)
    )
