/*
 * Deletes one saved stint in the background. Inside a coroutine launched on the given scope, it
 * first clears the stint id from its laps and then deletes the stint row. It then calls
 * refreshData with the three DAOs and every UI state holder it was built with.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.StorageStats
import com.garnonex.pitcrewhub.data.SavedLapDao
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceDao
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.data.SavedStintDao
import com.garnonex.pitcrewhub.data.SavedStintEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteStintAction(private val coroutineScope: CoroutineScope, private val lapDao: SavedLapDao, private val stint: SavedStintGroup, private val stintDao: SavedStintDao, private val raceDao: SavedRaceDao, private val savedLaps: MutableState<List<SavedLapEntity>>, private val uniqueTracks: MutableState<List<String>>, private val uniqueCars: MutableState<List<String>>, private val storageStats: MutableState<StorageStats>, private val persistentStints: MutableState<List<SavedStintEntity>>, private val savedRaces: MutableState<List<SavedRaceEntity>>) : Function0<Unit> {
    override fun invoke() {
        // Each call launches a new coroutine and returns at once. Calling it twice for the same
        // stint runs the clear and the delete twice.
        coroutineScope.launch {
            // Detach the laps from the stint before removing the stint itself
            lapDao.clearLapsStintUuid(stint.stintId)
            stintDao.deleteStint(stint.stintId)
            refreshData(coroutineScope, lapDao, stintDao, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces)
        }
    }
}
