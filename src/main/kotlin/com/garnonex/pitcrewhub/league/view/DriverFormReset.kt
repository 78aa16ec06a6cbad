/*
 * Prepares the add-driver form for one tier: when invoked, it targets that tier, resets the tab to
 * index 0, preselects the first league member, and clears all three text inputs and the error.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.ChampionshipTier
import com.garnonex.pitcrewhub.league.model.LeagueMember

class DriverFormReset(
    private val tier: ChampionshipTier,
    private val targetTierForDriver: MutableState<ChampionshipTier?>,
    private val addDriverTab: MutableState<Int>,
    private val leagueMembers: MutableState<List<LeagueMember>>,
    private val selectedMemberForDriver: MutableState<LeagueMember?>,
    private val inputDiscordUsername: MutableState<String>,
    private val inputDriverName: MutableState<String>,
    private val inputCarNumber: MutableState<String>,
    private val addDriverError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        targetTierForDriver.value = tier
        addDriverTab.value = 0
        // firstOrNull gives null when leagueMembers is empty, so the form then opens with no
        // member preselected.
        selectedMemberForDriver.value = leagueMembers.value.firstOrNull()
        inputDiscordUsername.value = ""
        inputDriverName.value = ""
        inputCarNumber.value = ""
        addDriverError.value = null
    }
}
