/*
 * Maps a backend profile record onto the two response types declared in SonyAuthService. Both
 * functions are pure extensions that only read the DTO's properties and build new response
 * objects, with no shared state.
 */
package com.garnonex.pitcrewhub.auth

/**
 * Spreads the DTO's flat fields into nested detail objects. userStats is always an empty list, and
 * userId is taken from effectiveUserId.
 */
public fun SonyAuthService.BackendProfileDto.toStatsResponse(): SonyAuthService.StatsResponse {
    return SonyAuthService.StatsResponse(
        userStats = emptyList(),
        userStatsDetails = SonyAuthService.UserStatsDetails(
            userId = effectiveUserId,
            nickname = nickname,
            npOnlineId = npOnlineId,
            driverRating = driverRating,
            drPointRatio = drPointRatio,
            sportsmanshipRating = sportsmanshipRating
        ),
        sportsModeDetails = SonyAuthService.SportsModeDetails(
            cleanRaceCount = cleanRaceCount,
            fastestLapCount = fastestLapCount,
            polePositionCount = polePositionCount,
            raceCount = raceCount,
            winCount = winCount
        ),
        carLifeDetails = SonyAuthService.CarLifeDetails(
            garageSize = garageSize
        ),
        drivingDetails = SonyAuthService.DrivingDetails(
            distance = distance,
            seatTime = seatTime
        ),
        gamePlayDetails = SonyAuthService.GamePlayDetails(
            credits = credits
        ),
        profileDetailsStats = SonyAuthService.ProfileDetailsStats(
            collectorLevel = collectorLevel,
            license = license
        )
    )
}

/**
 * Uses only nickname from the DTO; makerId and region are always null.
 */
public fun SonyAuthService.BackendProfileDto.toUserProfileResponse(): SonyAuthService.UserProfileResponse {
    return SonyAuthService.UserProfileResponse(
        userId = nickname,
        vehicleLibraryId = "",
        profileDetails = SonyAuthService.ProfileDetails(
            makerId = null,
            region = null
        )
    )
}
