package com.garnonex.pitcrewhub

// Define the action callback for saving the lap history enabled state
val saveLapHistoryEnabledAction: suspend (Boolean) -> Unit = {
    SettingsManager.saveLapHistoryEnabled(it)
}
