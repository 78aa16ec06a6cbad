/*
 * Returns the voice pack setting from the first settings snapshot.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.first

internal suspend fun crewChiefVoicePack(): String =
    CrewChiefVoicePackFlow(SettingsManager.dataStore.data).first()
