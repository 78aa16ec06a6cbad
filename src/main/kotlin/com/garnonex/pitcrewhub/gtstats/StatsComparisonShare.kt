/*
 * Builds a two-driver stats comparison from already loaded state holders, posts it to a Discord
 * channel through the share client, then passes the boolean result to onComplete. It only reads
 * each holder's current value, so stats or profiles that have not loaded yet become null fields in
 * the payload rather than stopping the send.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.discord.DiscordShareApiClient
import com.garnonex.pitcrewhub.discord.ShareComparisonPayload

internal suspend fun sendStatsComparison(
    channelId: String,
    onComplete: (Boolean) -> Unit,
    myStats: MutableState<SonyAuthService.StatsResponse?>,
    friendStats: MutableState<SonyAuthService.StatsResponse?>,
    myProfile: MutableState<SonyAuthService.UserProfileResponse?>,
    friendProfile: MutableState<SonyAuthService.UserProfileResponse?>
) {
    val mU = myStats.value?.user
    val fU = friendStats.value?.user
    val mS = myStats.value?.sports_mode
    val fS = friendStats.value?.sports_mode

    // Prefers the profile nickname, then the stats nick_name; blank names count as missing.
    val myMainName = myProfile.value?.nickname?.takeIf { it.isNotBlank() } ?: mU?.nick_name?.takeIf { it.isNotBlank() }
    val myPsnName = mU?.np_online_id?.takeIf { it.isNotBlank() }
    // When both names exist and differ, e.g. "Ace" and "ace_99", the result is "Ace (ace_99)";
    // equal names appear once, and with no name at all the label is "Driver".
    val finalMyNickname = if (myMainName != null && myPsnName != null && myMainName != myPsnName) "$myMainName ($myPsnName)" else myMainName ?: myPsnName ?: "Driver"

    val friendMainName = friendProfile.value?.nickname?.takeIf { it.isNotBlank() } ?: fU?.nick_name?.takeIf { it.isNotBlank() }
    val friendPsnName = fU?.np_online_id?.takeIf { it.isNotBlank() }
    val finalFriendNickname = if (friendMainName != null && friendPsnName != null && friendMainName != friendPsnName) "$friendMainName ($friendPsnName)" else friendMainName ?: friendPsnName ?: "Driver"

    val myDrLevel = mU?.let { mapDrLevel(it.driver_rating) }
    val friendDrLevel = fU?.let { mapDrLevel(it.driver_rating) }

    val myPreciseDr = mU?.let { calculatePreciseDr(it.driver_rating, it.dr_point_ratio) }
    val friendPreciseDr = fU?.let { calculatePreciseDr(it.driver_rating, it.dr_point_ratio) }

    val mySrLevel = mU?.let { mapSrLevel(it.sportsmanship_rating) }
    val friendSrLevel = fU?.let { mapSrLevel(it.sportsmanship_rating) }

    // The arguments are positional and alternate between my value and the friend's value, so
    // reordering them would swap or mislabel fields.
    val payload = ShareComparisonPayload(
        channelId,
        finalMyNickname,
        finalFriendNickname,
        myDrLevel,
        friendDrLevel,
        myPreciseDr,
        friendPreciseDr,
        mySrLevel,
        friendSrLevel,
        mS?.win_count,
        fS?.win_count,
        mS?.fastest_lap_count,
        fS?.fastest_lap_count,
        mS?.clean_race_count,
        fS?.clean_race_count,
        mS?.race_count,
        fS?.race_count
    )

    // Suspends until the share call returns.
    val success = DiscordShareApiClient.shareComparison(payload)
    onComplete(success)
}
