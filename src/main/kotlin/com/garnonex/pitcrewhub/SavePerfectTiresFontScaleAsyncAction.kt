/*
 * Coroutine block that passes the given font scale to SettingsManager.savePerfectTiresFontScale so
 * the save runs inside a coroutine.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.CoroutineScope

internal class SavePerfectTiresFontScaleAsyncAction(private val scale: Float) :
        suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SettingsManager.savePerfectTiresFontScale(scale)
    }
}
