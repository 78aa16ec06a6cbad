/*
 * Removes a member from the selected league and reloads that league's member list when removal
 * succeeds.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.LeagueMember
import com.garnonex.pitcrewhub.league.service.LeagueApiService

internal suspend fun removeMemberAndReload(
    selectedLeagueId: MutableState<Long?>,
    member: LeagueMember,
    apiService: LeagueApiService,
    leagueMembers: MutableState<List<LeagueMember>>,
) {
    val lid = selectedLeagueId.value ?: return
    // A member without an id, like a missing league selection, makes the call a no-op.
    val mid = member.id ?: return
    val removed = apiService.removeMember(lid, mid)
    if (removed) {
        leagueMembers.value = apiService.getLeagueMembers(lid)
    }
}
