/*
 * Toggles whether a lap is the stored reference lap for its track and car. A lap that is already
 * mapped is cleared, and any other lap is set only if it is eligible.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.State
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.isEligibleForReference

internal suspend fun toggleReferenceLap(
    lap: SavedLapEntity,
    refLapMapping: State<Map<String, Long>>,
) {
    val mappingKey = "${lap.trackName}_${lap.carId}"
    val isCurrentlyReference = refLapMapping.value[mappingKey] == lap.id

    if (isCurrentlyReference) {
        SettingsManager.clearReferenceLap(lap.trackName, lap.carId)
    } else if (lap.isEligibleForReference()) {
        SettingsManager.setReferenceLap(lap.trackName, lap.carId, lap.id)
    }
}
