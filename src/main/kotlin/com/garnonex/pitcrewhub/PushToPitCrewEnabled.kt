/*
 * Returns the stored PUSH_TO_PIT_CREW_ENABLED_KEY flag once, and an unset key reads as false.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

suspend fun getPushToPitCrewEnabled(): Boolean = coroutineScope {
    SettingsManager.dataStore.data.map { it[SettingsManager.PUSH_TO_PIT_CREW_ENABLED_KEY] ?: false }.first()
}
