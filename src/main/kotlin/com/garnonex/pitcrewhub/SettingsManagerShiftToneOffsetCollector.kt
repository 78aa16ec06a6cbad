package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerShiftToneOffsetCollector<T>(
    private val unsafeFlow: FlowCollector<Any?>
) : FlowCollector<T> {
    override suspend fun emit(value: T): Unit {
        val preferences = value as Preferences
        // Prefer the float key, fall back to the int key, then to the default
        val result = preferences[SettingsManager.SHIFT_TONE_OFFSET_FLOAT_KEY]
            ?: (preferences[SettingsManager.SHIFT_TONE_OFFSET_INT_KEY]?.toFloat())
            ?: 2.0f
        // A stored int offset such as 3 is emitted as 3.0f, so collectors always receive a Float.
        unsafeFlow.emit(result)
    }
}
