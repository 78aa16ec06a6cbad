/*
 * Deletes one shared lap from the cloud and mirrors the result in local state. On success it
 * clears the matching local lap's shared id, reloads the saved laps, drops the lap from the shared
 * list and posts a quota message. On a false result or an exception it posts error text instead.
 * The small private helpers at the end only read or write a MutableState's value.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto

class SharedLapDeleter(
    private val lap: TelemetryLapDto,
    private val localMatch: SavedLapEntity?,
    private val lapDao: SavedLapDao,
    private var savedLaps: MutableState<List<SavedLapEntity>>,
    private var sharedLapsList: MutableState<List<TelemetryLapDto>>,
    private var sharedLapsSuccessMsg: MutableState<String?>,
    private var sharedLapsError: MutableState<String?>,
    private var isDeletingSharedLap: MutableState<Boolean>,
    private var sharedLapToDelete: MutableState<TelemetryLapDto?>
) {
    suspend operator fun invoke() {
        try {
            val success = CloudTelemetryApiClient.deleteLap(lap.id)
            if (success) {
                // With no local copy, the database and savedLaps are left as they are, and only
                // the cloud list changes.
                if (localMatch != null) {
                    lapDao.updateSharedUuid(localMatch.id, null)
                    setSavedLaps(savedLaps, lapDao.getAllLaps())
                }
                val currentList = getSharedLapsList(sharedLapsList)
                // Every entry with this id is removed, including duplicates.
                val filteredList = currentList.filter { it.id != lap.id }
                setSharedLapsList(sharedLapsList, filteredList)

                // The count comes from the list just written. For example, 12 shared laps before
                // the removal give "11/30".
                setSharedLapsSuccessMsg(
                    sharedLapsSuccessMsg,
                    "Lap removed from cloud. Quota replenished: ${getSharedLapsList(sharedLapsList).size}/30."
                )
            } else {
                setSharedLapsError(sharedLapsError, "Failed to remove lap from cloud server.")
            }
        } catch (e: Exception) {
            // This also catches DAO failures. A null exception message shows as "Error: null".
            setSharedLapsError(sharedLapsError,"Error: ${e.message}")
        } finally {
            // These resets run after success, failure and exception alike, so the busy flag and
            // the pending selection are always cleared.
            setIsDeletingSharedLap(isDeletingSharedLap,false)
            setSharedLapToDelete(sharedLapToDelete,null)
        }
    }
}

private fun setSavedLaps(state: MutableState<List<SavedLapEntity>>, value: List<SavedLapEntity>) { state.value = value }
private fun getSharedLapsList(state: MutableState<List<TelemetryLapDto>>): List<TelemetryLapDto> = state.value
private fun setSharedLapsList(state: MutableState<List<TelemetryLapDto>>, value: List<TelemetryLapDto>) { state.value = value }
private fun setSharedLapsSuccessMsg(state: MutableState<String?>, value: String) { state.value = value }
private fun setSharedLapsError(state: MutableState<String?>, value: String) { state.value = value }
private fun setIsDeletingSharedLap(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSharedLapToDelete(state: MutableState<TelemetryLapDto?>, value: TelemetryLapDto?) { state.value = value }
