/*
 * Saves an edited race event by copying the four edit fields onto the event being edited and
 * sending it to the API. On success it reloads the championship's events and clears the editing
 * and error state. Only a selected league is needed before the save. A null result counts as
 * failure: it sets an error and leaves editing open, so the typed values stay.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.RaceEvent
import com.garnonex.pitcrewhub.league.service.LeagueApiService

/* ------------------------------------------------------------------ */
/* UPDATE FLOW                                                         */
/* ------------------------------------------------------------------ */

internal suspend fun updateRaceEventAndReload(
    selectedLeagueId: MutableState<Long?>,
    apiService: LeagueApiService,
    editingRaceEvent: MutableState<RaceEvent?>,
    editTrackName: MutableState<String>,
    editDate: MutableState<String>,
    editWeather: MutableState<String>,
    editTime: MutableState<String>,
    selectedChampId: MutableState<Long?>,
    raceEvents: MutableState<List<RaceEvent>>,
    errorMsg: MutableState<String?>
) {
    val lid = selectedLeagueId.value ?: return
    val e0 = editingRaceEvent.value!!
    // copy keeps the id and every other field of the original event and replaces only the four
    // edited strings.
    val updated = e0.copy(
        trackName = editTrackName.value,
        date = editDate.value,
        weather = editWeather.value,
        time = editTime.value
    )

    val saved = apiService.updateRaceEvent(lid, updated)
    if (saved == null) {
        errorMsg.value = "Failed to update race event. Admins only."
        return
    }

    // The championship is checked only after a successful save. If none is selected, the edit
    // still closes but the event list is not reloaded.
    val cid = selectedChampId.value
    if (cid == null) {
        editingRaceEvent.value = null
        errorMsg.value = null
        return
    }

    raceEvents.value = apiService.getRaceEvents(cid)
    editingRaceEvent.value = null
    errorMsg.value = null
}
