package com.garnonex.pitcrewhub

// Define the action callback for saving the custom port enabled state
val saveCustomPortEnabledAction: suspend (Boolean) -> Unit = { enabled ->
    SettingsManager.saveCustomPortEnabled(enabled)
}
