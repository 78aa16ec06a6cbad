/*
 * Returns the stored PERFECT_TIRES_V_GAP_KEY value once, or 1.0 when no value is stored.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

suspend fun getPerfectTiresVGap(): Float = coroutineScope {
    SettingsManager.dataStore.data.map { it[SettingsManager.PERFECT_TIRES_V_GAP_KEY] ?: 1.0f }.first()
}
