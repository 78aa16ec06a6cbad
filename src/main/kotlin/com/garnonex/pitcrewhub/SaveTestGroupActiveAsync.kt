/*
 * Passes the active flag unchanged to SettingsManager.saveTestGroupActive; it must be called from
 * a coroutine.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.saveTestGroupActiveAsync(active: Boolean) {
    SettingsManager.saveTestGroupActive(active)
}
