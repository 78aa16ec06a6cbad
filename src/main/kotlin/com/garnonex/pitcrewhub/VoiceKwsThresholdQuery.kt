/*
 * Reads the threshold once, because first() stops collecting after the first emitted value.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.first

internal suspend fun readVoiceKwsThreshold(): Float = VoiceKwsThresholdFlow(
    upstream = SettingsManager.dataStore.data,
).first()
