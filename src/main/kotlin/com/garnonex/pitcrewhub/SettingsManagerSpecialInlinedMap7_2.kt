/*
 * Reads the stored telemetry layout JSON from each preferences snapshot and decodes it as rows of
 * widget names. It then replaces retired entries and trims the layout for phones before emitting
 * it downstream.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.decodeFromString

class SettingsManagerSpecialInlinedMap7_2<T>(
   private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
   override suspend fun emit(value: Any?) {
      val jsonStr = (value as Preferences).get(SettingsManager.TELEMETRY_LAYOUT_KEY)
      val layout =
          if (jsonStr != null) {
              try {
                  val list =
                      kotlinx.serialization.json.Json.decodeFromString<List<List<String>>>(jsonStr)
                  val types = list.flatten().toSet()
                  // Picks the first of these three names that the layout does not use yet. For
                  // example, if engine_temps is already placed, turbo is chosen; if all three are
                  // placed, the result is null. Every time_on_track entry gets this same value.
                  val fallback =
                      listOf("engine_temps", "turbo", "steering_wheel").firstOrNull {
                          it !in types
                      }
                  // "time_on_track" is swapped for the first unused widget, or dropped if none is left
                  val migrated =
                      list
                          .map { row ->
                              row.map { type ->
                                  if (type == "time_on_track") fallback else type
                              }.filterNotNull()
                          }
                          .filter { it.isNotEmpty() }
                  // Phones that are not tablets flatten the rows, keep the first four widgets and
                  // regroup them in pairs. For example, [[a,b,c],[d,e]] becomes [[a,b],[c,d]].
                  if (isMobilePlatform() && !isTabletDevice()) {
                      val flatList = migrated.flatten()
                      flatList.take(4).chunked(2).map { it.toList() }
                  } else {
                      migrated
                  }
              } catch (e: Exception) {
                  // Malformed JSON falls back to the platform default, just as a missing key does.
                  SettingsManager.getDefaultTelemetryLayoutForPlatform()
              }
          } else {
              SettingsManager.getDefaultTelemetryLayoutForPlatform()
          }
      
      downstream.emit(layout)
   }
}
