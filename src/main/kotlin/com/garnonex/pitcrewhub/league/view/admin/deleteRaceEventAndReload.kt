/*
 * Deletes the pending race event through the API and, on success, refetches the championship's
 * event list and clears the pending-delete and error state. With no league or championship
 * selected it returns without changing anything. On failure it sets an error message and leaves
 * the event pending.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.RaceEvent
import com.garnonex.pitcrewhub.league.service.LeagueApiService

/* ------------------------------------------------------------------ */
/* DELETE RACE EVENT                                                   */
/* ------------------------------------------------------------------ */

internal suspend fun deleteRaceEventAndReload(
    selectedLeagueId: MutableState<Long?>,
    selectedChampId: MutableState<Long?>,
    apiService: LeagueApiService,
    deletingRaceEvent: MutableState<RaceEvent?>,
    raceEvents: MutableState<List<RaceEvent>>,
    errorMsg: MutableState<String?>
) {
    val lid = selectedLeagueId.value ?: return
    val cid = selectedChampId.value ?: return
    val e = deletingRaceEvent.value!!

    val ok = apiService.deleteRaceEvent(lid, cid, e.id!!)
    if (!ok) {
        errorMsg.value = "Failed to delete race event. Admins only."
        return
    }

    // The list is refetched from the server rather than edited locally, so it shows what the
    // server now holds.
    raceEvents.value = apiService.getRaceEvents(cid)
    deletingRaceEvent.value = null
    errorMsg.value = null
}
