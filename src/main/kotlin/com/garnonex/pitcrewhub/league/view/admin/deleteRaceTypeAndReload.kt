/*
 * Deletes the pending race type through the API and, on success, reloads both the race types and
 * the race events for the selected championship. It then clears the pending-delete and error
 * state. With no league or championship selected it returns without changing anything. On failure
 * it sets an error message and keeps the type pending.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.RaceEvent
import com.garnonex.pitcrewhub.league.model.RaceType
import com.garnonex.pitcrewhub.league.service.LeagueApiService

/* ------------------------------------------------------------------ */
/* DELETE RACE TYPE                                                    */
/* ------------------------------------------------------------------ */

internal suspend fun deleteRaceTypeAndReload(
    selectedLeagueId: MutableState<Long?>,
    selectedChampId: MutableState<Long?>,
    apiService: LeagueApiService,
    deletingRaceType: MutableState<RaceType?>,
    raceTypes: MutableState<List<RaceType>>,
    raceEvents: MutableState<List<RaceEvent>>,
    errorMsg: MutableState<String?>
) {
    val lid = selectedLeagueId.value ?: return
    val cid = selectedChampId.value ?: return
    val rt = deletingRaceType.value!!

    val ok = apiService.deleteRaceType(lid, cid, rt.id!!)
    if (!ok) {
        errorMsg.value = "Failed to delete race type. Admins only."
        return
    }

    // reload both lists
    raceTypes.value = apiService.getRaceTypes(cid)
    // Events are refetched as well, so both lists match the server after the type is deleted.
    raceEvents.value = apiService.getRaceEvents(cid)

    deletingRaceType.value = null
    errorMsg.value = null
}
