/*
 * Takes no input and always saves MeasurementSystem.METRIC through SettingsManager.
 */
package com.garnonex.pitcrewhub

private suspend fun saveMeasurementSystemMetric() {
    SettingsManager.saveMeasurementSystem(MeasurementSystem.METRIC)
}
