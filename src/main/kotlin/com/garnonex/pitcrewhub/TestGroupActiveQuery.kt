/*
 * Reads the test-group flag once, because first() stops collecting after the first emitted value.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.first

internal suspend fun readTestGroupActive(): Boolean = TestGroupActiveFlow(
    upstream = SettingsManager.dataStore.data,
).first()
