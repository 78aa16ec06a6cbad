/*
 * Maps each preferences snapshot to the replay layout, which is a flat JSON list of widget names.
 * The list is filtered and, on phones, capped before it goes downstream.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.decodeFromString

class SettingsManagerSpecialInlinedMap8_2<T>(
   private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
   override suspend fun emit(value: Any?) {
      val jsonStr = (value as Preferences).get(SettingsManager.REPLAY_LAYOUT_KEY)
      val layout =
          if (jsonStr != null) {
              try {
                  // Unlike the telemetry layout, this is a single list rather than rows.
                  val list = kotlinx.serialization.json.Json.decodeFromString<List<String>>(jsonStr)
                  // Delta and lap history widgets are not shown in the replay layout
                  val filtered =
                      list.filter {
                          it !in listOf("simple_delta", "stint_delta", "lap_history")
                      }
                  // Phones that are not tablets keep only the first four widgets left after
                  // filtering. For example, six remaining names shrink to four.
                  if (isMobilePlatform() && !isTabletDevice()) {
                      filtered.take(4)
                  } else {
                      filtered
                  }
              } catch (e: Exception) {
                  // Malformed or mistyped JSON uses the platform default, just as an absent key
                  // does.
                  SettingsManager.getDefaultReplayLayoutForPlatform()
              }
          } else {
              SettingsManager.getDefaultReplayLayoutForPlatform()
          }
      
      downstream.emit(layout)
   }
}
