/*
 * DataStore edit block that stores the given Crew Chief voice pack string unchanged under its
 * preferences key.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCrewChiefVoicePackEdit(private val pack: String) :
        suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsManager.CREW_CHIEF_VOICE_PACK_KEY] = pack
    }
}
