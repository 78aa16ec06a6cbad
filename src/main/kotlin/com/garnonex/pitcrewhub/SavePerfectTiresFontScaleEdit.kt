/*
 * DataStore edit block that writes the Perfect Tires font scale preference.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal class SavePerfectTiresFontScaleEdit(private val scale: Float) :
        suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Values out of range are clamped, so 3.0 is stored as 2.5 and 0.2 as 0.5.
        preferences[SettingsManager.PERFECT_TIRES_FONT_SCALE_KEY] = scale.coerceIn(0.5f, 2.5f)
    }
}
