/*
 * Passes the scale unchanged to SettingsManager.savePerfectTiresScale; it must be called from a
 * coroutine.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.savePerfectTiresScaleAsync(scale: Float) {
    SettingsManager.savePerfectTiresScale(scale)
}
