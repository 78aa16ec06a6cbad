/*
 * Builds a Discord share payload from the selected league, the selected championship and the stat
 * states, then sends it and reports the boolean result through onComplete. The caller must set a
 * league and a championship first. The stat values are sent as they currently stand.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.discord.DiscordShareApiClient
import com.garnonex.pitcrewhub.discord.ShareLeaguePayload
import com.garnonex.pitcrewhub.league.model.Championship
import com.garnonex.pitcrewhub.league.model.League

suspend fun shareLeagueStats(
    channelId: String,
    onComplete: (Boolean) -> Unit,
    selectedLeague: MutableState<League?>,
    selectedChampionship: MutableState<Championship?>,
    totalRaces: MutableState<Int>,
    totalDrivers: MutableState<Int>,
    leaderName: MutableState<String>,
    leaderPoints: MutableState<Int>,
    poleKingName: MutableState<String>,
    poleKingCount: MutableState<Int>,
    speedDemonName: MutableState<String>,
    speedDemonCount: MutableState<Int>,
    cleanestDriverName: MutableState<String>,
    cleanestDriverPenalties: MutableState<Int>
) {
    // Both !! assertions throw NullPointerException when nothing is selected, before any request
    // is made, and onComplete is then never called.
    val league = selectedLeague.value!!
    val champs = selectedChampionship.value!!
    val payload = ShareLeaguePayload(
        channelId = channelId,
        leagueName = league.name,
        championshipName = champs.name,
        totalRaces = totalRaces.value,
        totalDrivers = totalDrivers.value,
        leaderNickname = leaderName.value,
        leaderPoints = leaderPoints.value,
        poleKingNickname = poleKingName.value,
        poleKingCount = poleKingCount.value,
        speedDemonNickname = speedDemonName.value,
        speedDemonCount = speedDemonCount.value,
        cleanestDriverNickname = cleanestDriverName.value,
        cleanestDriverPenalties = cleanestDriverPenalties.value
    )
    // Suspends until the client returns; onComplete receives its result unchanged.
    val success = DiscordShareApiClient.shareLeague(payload)
    onComplete(success)
}
