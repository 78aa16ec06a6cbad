package com.garnonex.pitcrewhub

// Define the action callback for saving the welcome message enabled state
val saveWelcomeMessageEnabledAction: suspend (Boolean) -> Unit = {
    SettingsManager.saveWelcomeMessageEnabled(it)
}
