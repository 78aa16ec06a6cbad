/*
 * Suspends until SettingsManager.measurementSystemFlow emits, then returns that first measurement
 * system.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.first

internal suspend fun currentMeasurementSystem(): MeasurementSystem =
    SettingsManager.measurementSystemFlow.first()
