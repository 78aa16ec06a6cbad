/*
 * Passes the gap unchanged to SettingsManager.savePerfectTiresVGap; it must be called from a
 * coroutine.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.savePerfectTiresVGapAsync(gap: Float) {
    SettingsManager.savePerfectTiresVGap(gap)
}
