/*
 * Has the shape of a DataStore edit transform: when invoked, it writes the engine string under the
 * voice engine key and overwrites any earlier value.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCrewChiefVoiceEngineTransform(
    private val engine: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsManager.CREW_CHIEF_VOICE_ENGINE_KEY] = engine
    }
}
