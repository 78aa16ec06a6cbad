package com.garnonex.pitcrewhub

// Define the action callback for saving the track mapping mode enabled state
val saveTrackMappingModeEnabledAction: suspend (Boolean) -> Unit = {
    SettingsManager.saveTrackMappingModeEnabled(it)
}
