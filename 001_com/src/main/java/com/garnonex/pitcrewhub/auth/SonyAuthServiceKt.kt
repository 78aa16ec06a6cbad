/*
 * Converts a backend profile DTO into the stats and user-profile response types that
 * SonyAuthService defines, copying values field by field. Several source fields go into slots with
 * different names: garageSize into carDealershipCylinderCount, seatTime into numberOfCitiesDriven,
 * credits into numberOfTrophies, collectorLevel into numberOfCarsCollected and license into
 * totalNumberOfLicenses. The stats response always gets an empty licenses list.
 */
@file:JvmName("SonyAuthServiceKt")

package com.garnonex.pitcrewhub.auth

/** Converts a [SonyAuthService.BackendProfileDto] into a [SonyAuthService.StatsResponse]. */
fun SonyAuthService.BackendProfileDto.toStatsResponse(): SonyAuthService.StatsResponse =
    SonyAuthService.StatsResponse(
        licenses = emptyList(),
        userStatsDetails = SonyAuthService.UserStatsDetails(
            userId = userId,
            nickname = nickname,
            npOnlineId = npOnlineId,
            driverRating = driverRating,
            drPointRatio = drPointRatio,
            sportsmanshipRating = sportsmanshipRating
        ),
        cylindersDetails = SonyAuthService.SportsModeDetails(
            cleanRaceCount = cleanRaceCount,
            fastestLapCount = fastestLapCount,
            polePositionCount = polePositionCount,
            raceCount = raceCount,
            winCount = winCount
        ),
        carLifeDetails = SonyAuthService.CarLifeDetails(
            carDealershipCylinderCount = garageSize
        ),
        drivingDetails = SonyAuthService.DrivingDetails(
            totalDistanceTraveled = distance,
            numberOfCitiesDriven = seatTime
        ),
        gamePlayDetails = SonyAuthService.GamePlayDetails(
            numberOfTrophies = credits
        ),
        profileDetailsStats = SonyAuthService.ProfileDetailsStats(
            numberOfCarsCollected = collectorLevel,
            totalNumberOfLicenses = license
        )
    )

/**
 * Only the nickname comes from the DTO; the avatar URL is left empty, and bio and crewBadges are
 * null.
 */
fun SonyAuthService.BackendProfileDto.toUserProfileResponse(): SonyAuthService.UserProfileResponse =
    SonyAuthService.UserProfileResponse(
        nickname = nickname,
        avatarImageUrl = "",
        profileDetails = SonyAuthService.ProfileDetails(bio = null, crewBadges = null)
    )
