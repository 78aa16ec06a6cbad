/*
 * Each DataStore snapshot maps to a MeasurementSystem, falling back to METRIC when nothing is
 * stored or the stored name matches no enum constant.
 */
package com.garnonex.pitcrewhub

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Flow of the User's Preferred Measurement System */
val Context.measurementSystemFlow: Flow<MeasurementSystem>
        get() =
                dataStore.data.map { preferences ->
                    val v = preferences[SettingsManager.MEASUREMENT_SYSTEM_KEY]
                    if (v != null) {
                        // valueOf throws for an unknown name, and catching it here keeps the flow
                        // emitting METRIC instead of failing.
                        try {
                            MeasurementSystem.valueOf(v)
                        } catch (e: Exception) {
                            MeasurementSystem.METRIC
                        }
                    } else {
                        MeasurementSystem.METRIC
                    }
                }
