/*
 * Returns the stored PERFECT_TIRES_H_GAP_KEY value, or 1.0 when none is set.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

suspend fun getPerfectTiresHGap(): Float = coroutineScope {
    // first() reads one current snapshot and ignores later changes.
    SettingsManager.dataStore.data.map { preferences ->
        preferences[SettingsManager.PERFECT_TIRES_H_GAP_KEY] ?: 1.0f
    }.first()
}
