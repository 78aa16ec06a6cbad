/*
 * Returns the voice engine setting from the first settings snapshot.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.first

internal suspend fun crewChiefVoiceEngine(): String =
    CrewChiefVoiceEngineFlow(SettingsManager.dataStore.data).first()
