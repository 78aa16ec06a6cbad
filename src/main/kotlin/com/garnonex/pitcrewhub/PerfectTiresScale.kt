/*
 * Returns the stored PERFECT_TIRES_SCALE_KEY value once, or 0.85 when no value is stored.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

suspend fun getPerfectTiresScale(): Float = coroutineScope {
    SettingsManager.dataStore.data.map { it[SettingsManager.PERFECT_TIRES_SCALE_KEY] ?: 0.85f }.first()
}
