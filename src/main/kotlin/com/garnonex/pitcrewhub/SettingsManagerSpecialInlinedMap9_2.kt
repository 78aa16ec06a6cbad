/*
 * Turns each preferences snapshot into a TelemetryFrequency for the wrapped collector by reading
 * the stored constant name.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerSpecialInlinedMap9_2<T>(
   private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
   override suspend fun emit(value: Any?) {
      val freqStr = (value as Preferences).get(SettingsManager.TELEMETRY_FREQUENCY_KEY)
      // Absent and unrecognised names both resolve to HZ30, so the emitted value is never null.
      val freq =
          freqStr?.let {
              try {
                  TelemetryFrequency.valueOf(it)
              } catch (e: Exception) {
                  TelemetryFrequency.HZ30
              }
          }
              ?: TelemetryFrequency.HZ30
      
      downstream.emit(freq)
   }
}
