package com.garnonex.pitcrewhub

// Define the action callback for saving the custom port value
val saveCustomPortValueAction: suspend (Int) -> Unit = { parsedPort ->
    SettingsManager.saveCustomPortValue(parsedPort)
}
