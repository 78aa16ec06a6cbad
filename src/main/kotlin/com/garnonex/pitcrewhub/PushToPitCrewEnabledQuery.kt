/*
 * Reads the push-to-pit-crew flag once, because first() stops collecting after the first emitted
 * value.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.first

internal suspend fun readPushToPitCrewEnabled(): Boolean = PushToPitCrewEnabledFlow(
    upstream = SettingsManager.dataStore.data,
).first()
