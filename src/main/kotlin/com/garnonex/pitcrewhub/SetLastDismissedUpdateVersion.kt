/*
 * Records a dismissed update version string exactly as passed, with no trimming or checks.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setLastDismissedUpdateVersion(version: String) {
    this[SettingsManager.LAST_DISMISSED_UPDATE_VERSION_KEY] = version
}
