/*
 * Adds a member to the selected league via the API service, then on success reloads the member
 * list and clears the username field.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.LeagueMember
import com.garnonex.pitcrewhub.league.service.LeagueApiService

internal suspend fun addLeagueMember(
    selectedLeagueId: MutableState<Long?>,
    apiService: LeagueApiService,
    isAddingMember: MutableState<Boolean>,
    newMemberDiscordUsername: MutableState<String>,
    newMemberRole: MutableState<String>,
    leagueMembers: MutableState<List<LeagueMember>>,
) {
    // With no league selected it returns before touching the busy flag.
    val lid = selectedLeagueId.value ?: return
    isAddingMember.value = true
    val newMember =
        LeagueMember(
            leagueId = lid,
            discordUsername = newMemberDiscordUsername.value.trim(),
            role = newMemberRole.value,
        )
    val created = apiService.addOrUpdateMember(lid, newMember)
    // On a null result the typed username is kept for another try, and the role stays as chosen in
    // either case.
    if (created != null) {
        leagueMembers.value = apiService.getLeagueMembers(lid)
        newMemberDiscordUsername.value = ""
        isAddingMember.value = false
    } else {
        isAddingMember.value = false
    }
}
