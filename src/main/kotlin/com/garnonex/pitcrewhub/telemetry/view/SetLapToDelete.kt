/*
 * Unlike the stint setters bound at construction, takes the lap as the call argument and
 * overwrites any previously pending lap.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.SavedLapEntity

class SetLapToDelete(private val lapToDelete: MutableState<SavedLapEntity?>) : Function1<SavedLapEntity, Unit> {
    override fun invoke(lap: SavedLapEntity) {
        lapToDelete.value = lap
    }
}
