package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

import com.garnonex.pitcrewhub.i18n.AppLanguage

internal suspend fun saveAppLanguage(
    preferences: MutablePreferences,
    language: AppLanguage
) {
    // The language's tag is stored, the form SettingsManager reads back with AppLanguage.fromTag.
    preferences[SettingsManager.APP_LANGUAGE_KEY] = language.tag
}

/**
 * Private, so this can share its name with the one in SaveAppLanguageAlt.kt.
 */
private suspend fun saveAppLanguage(lang: AppLanguage) {
    SettingsManager.saveAppLanguage(lang)
}
