/*
 * Suspends until the store yields its first snapshot, then returns that flag.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.first

internal suspend fun readTireOverheatingVoiceEnabled(): Boolean =
    TireOverheatingVoiceEnabledFlow(SettingsManager.dataStore.data).first()
