/*
 * Stores the imperial measurement system as the user's choice through SettingsManager.
 */
package com.garnonex.pitcrewhub

suspend fun saveImperialMeasurementSystem() {
    SettingsManager.saveMeasurementSystem(MeasurementSystem.IMPERIAL)
}
