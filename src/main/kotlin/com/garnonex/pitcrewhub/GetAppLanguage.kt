/*
 * Reads the current app language once, falling back to the default if reading fails.
 */
package com.garnonex.pitcrewhub

import com.garnonex.pitcrewhub.i18n.AppLanguage
import kotlinx.coroutines.flow.first

internal suspend fun getAppLanguage(): AppLanguage {
    return try {
        SettingsManager.appLanguageFlow.first()
    } catch (e: Exception) {
        AppLanguage.DEFAULT
    }
}
