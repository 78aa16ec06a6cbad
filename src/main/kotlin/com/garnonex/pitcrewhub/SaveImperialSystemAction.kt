package com.garnonex.pitcrewhub

// Define the action callback for saving the imperial measurement system
val saveImperialSystemAction: suspend () -> Unit = { 
    SettingsManager.saveMeasurementSystem(MeasurementSystem.IMPERIAL) 
}
