package com.garnonex.pitcrewhub

// Define the action callback for saving the metric measurement system
val saveMetricSystemAction: suspend () -> Unit = { 
    SettingsManager.saveMeasurementSystem(MeasurementSystem.METRIC) 
}
