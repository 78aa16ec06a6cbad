/*
 * Carries a channel id and paired my/friend values for each racing statistic as one record; every
 * statistic is nullable, so either player's value may be absent.
 */
package com.garnonex.pitcrewhub.discord

import kotlinx.serialization.Serializable

/**
 * The generated serializer needs every property present under default settings, since none has a
 * default value, even the nullable ones.
 */
@Serializable
data class ShareComparisonPayload(
    val channelId: String,
    val myNickname: String?,
    val friendNickname: String?,
    val myDriverRating: String?,
    val friendDriverRating: String?,
    val myDrPoints: Int?,
    val friendDrPoints: Int?,
    val mySportsmanshipRating: String?,
    val friendSportsmanshipRating: String?,
    val myWinCount: Int?,
    val friendWinCount: Int?,
    val myFastestLapCount: Int?,
    val friendFastestLapCount: Int?,
    val myCleanRaceCount: Int?,
    val friendCleanRaceCount: Int?,
    val myRaceCount: Int?,
    val friendRaceCount: Int?,
)
