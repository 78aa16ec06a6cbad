package com.garnonex.pitcrewhub

// Define the action callback for saving the fail-fast resolution enabled state
val saveFailFastResolutionEnabledAction: suspend (Boolean) -> Unit = {
    SettingsManager.saveFailFastResolutionEnabled(it)
}
