/*
 * Passes the gap unchanged to SettingsManager.savePerfectTiresHGap; it must be called from a
 * coroutine.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.savePerfectTiresHGapAsync(gap: Float) {
    SettingsManager.savePerfectTiresHGap(gap)
}
