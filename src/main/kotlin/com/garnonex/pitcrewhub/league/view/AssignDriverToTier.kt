/*
 * Adds a driver to the selected league's target tier through LeagueApiService, then refreshes the
 * Compose state that displays it. It sets the busy flag and clears the error first, reads the
 * league and tier ids from state, and builds a driver record from the input fields. On success it
 * refetches that tier's drivers and the league members, then clears the target tier. On failure it
 * only stores an error message.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.model.ChampionshipTierDriver
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.model.LeagueMember
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import java.util.Locale

internal suspend fun assignDriverToTier(
        discordUser: String,
        apiService: LeagueApiService,
        isAddingDriverState: MutableState<Boolean>,
        addDriverErrorState: MutableState<String?>,
        selectedLeagueState: MutableState<League?>,
        targetTierForDriverState: MutableState<ChampionshipTier?>,
        addDriverTabState: MutableState<Int>,
        selectedMemberForDriverState: MutableState<LeagueMember?>,
        inputDriverNameState: MutableState<String>,
        inputCarNumberState: MutableState<String>,
        tierDriversByTierIdState: MutableState<Map<Long, List<ChampionshipTierDriver>>>,
        leagueMembersState: MutableState<List<LeagueMember>>
) {
        isAddingDriverState.value = true
        addDriverErrorState.value = null
        val lid = selectedLeagueState.value?.id
        val tid = targetTierForDriverState.value?.id
        // Without both ids nothing is sent and no error is shown; only the busy flag is reset.
        if (lid == null || tid == null) {
                isAddingDriverState.value = false
                return
        }

        // Only tab 0 links a league member's Discord id; any other tab sends just the typed
        // username.
        val discordId =
                if (addDriverTabState.value == 0) selectedMemberForDriverState.value?.discordUserId
                else null

        val newDriver =
                ChampionshipTierDriver(
                        tierId = tid,
                        discordUserId = discordId,
                        discordUsername = discordUser.lowercase(Locale.ROOT).trim(),
                        driverName = inputDriverNameState.value.trim().ifEmpty { null },
                        carNumber = inputCarNumberState.value.trim().ifEmpty { null }
                )

        val added = apiService.addTierDriver(lid, newDriver)
        // A null result from the API is the only failure signal checked here.
        if (added != null) {
                val currentMap = tierDriversByTierIdState.value
                val tierDrivers = apiService.getTierDrivers(tid)
                // The map plus replaces only this tier's entry and keeps every other tier's list.
                tierDriversByTierIdState.value = currentMap + (tid to tierDrivers)

                // Reload league members after the assignment
                val members = apiService.getLeagueMembers(lid)
                leagueMembersState.value = members

                targetTierForDriverState.value = null
        } else {
                addDriverErrorState.value = "Failed to assign driver. Check permissions."
        }
        isAddingDriverState.value = false
}
