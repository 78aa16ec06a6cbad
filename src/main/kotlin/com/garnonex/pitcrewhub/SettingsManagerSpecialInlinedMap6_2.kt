/*
 * Maps each preferences snapshot to a MeasurementSystem and hands it to the wrapped collector. The
 * incoming value must be a Preferences object, or the cast throws.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerSpecialInlinedMap6_2<T>(
   private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
   override suspend fun emit(value: Any?) {
      val mSystemStr = (value as Preferences).get(SettingsManager.MEASUREMENT_SYSTEM_KEY)
      
      // A missing key and a name that matches no constant both give METRIC, so downstream never
      // receives null.
      val system =
          mSystemStr?.let {
              try {
                  MeasurementSystem.valueOf(it)
              } catch (e: Exception) {
                  MeasurementSystem.METRIC
              }
          }
              ?: MeasurementSystem.METRIC
      
      downstream.emit(system)
   }
}
