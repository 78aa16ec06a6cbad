/*
 * Hands the chosen AppLanguage straight to SettingsManager for saving, suspending until done.
 */
package com.garnonex.pitcrewhub

import com.garnonex.pitcrewhub.i18n.AppLanguage

private suspend fun saveAppLanguage(lang: AppLanguage) {
    SettingsManager.saveAppLanguage(lang)
}
