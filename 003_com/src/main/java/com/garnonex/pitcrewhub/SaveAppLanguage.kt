package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

import com.garnonex.pitcrewhub.i18n.AppLanguage

internal suspend fun saveAppLanguage(
    preferences: MutablePreferences,
    language: AppLanguage
) {
    // Only the language's code string is stored.
    preferences[SettingsManager.APP_LANGUAGE_KEY] = language.code
}
