/*
 * Maps each Preferences snapshot to the shift-tone enabled flag and forwards it downstream, with
 * an absent key counting as true.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerShiftToneEnabledCollector<T>(
    private val unsafeFlow: FlowCollector<Any?>
) : FlowCollector<T> {
    override suspend fun emit(value: T): Unit {
        val preferences = value as Preferences
        val b = preferences[SettingsManager.SHIFT_TONE_ENABLED_KEY] ?: true
        unsafeFlow.emit(b)
    }
}
