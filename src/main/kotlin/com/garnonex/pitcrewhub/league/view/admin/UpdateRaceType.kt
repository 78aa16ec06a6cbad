/*
 * Saves editingRaceType with the edited name, points map and bonus points through the API, then
 * reloads the selected championship's race types and closes the editor. A null result keeps the
 * editor open with an error.
 */
package com.garnonex.pitcrewhub.league.view.admin

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.RaceType
import com.garnonex.pitcrewhub.league.service.LeagueApiService

internal suspend fun updateRaceType(
    selectedLeagueId: MutableState<Long?>,
    apiService: LeagueApiService,
    editingRaceType: MutableState<RaceType?>,
    editName: MutableState<String>,
    editPointsMapJson: MutableState<String>,
    editPolePoints: MutableState<String>,
    editFastestLapPoints: MutableState<String>,
    selectedChampId: MutableState<Long?>,
    raceTypes: MutableState<List<RaceType>>,
    errorMsg: MutableState<String?>,
) {
    // With no league selected it returns silently; the championship is checked only after the save
    // succeeds.
    val lid = selectedLeagueId.value ?: return
    val rt = editingRaceType.value!!
    // Pole and fastest-lap text that is blank or not an integer, e.g. "3a", is saved as 0 rather
    // than stopping the save.
    val updated = apiService.updateRaceType(lid, rt.copy(
        name             = editName.value,
        pointsMapJson    = editPointsMapJson.value,
        polePoints       = editPolePoints.value.toIntOrNull() ?: 0,
        fastestLapPoints = editFastestLapPoints.value.toIntOrNull() ?: 0
    ))
    if (updated == null) {
        errorMsg.value = "Failed to update race type. Admins only."
        return
    }
    // Without a selected championship there is no list to reload; just close the editor.
    val cid = selectedChampId.value ?: run {
        editingRaceType.value = null
        errorMsg.value = null
        return
    }
    raceTypes.value = apiService.getRaceTypes(cid)
    editingRaceType.value = null
    errorMsg.value = null
}
