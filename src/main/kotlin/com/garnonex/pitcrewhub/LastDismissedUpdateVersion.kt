/*
 * Reads the last dismissed update version from settings once; null when unset.
 */
package com.garnonex.pitcrewhub

import kotlinx.coroutines.flow.first

internal suspend fun readLastDismissedUpdateVersion(): String? {
    // first() takes one snapshot of the store, then stops collecting.
    val preferences = SettingsManager.dataStore.data.first()
    return preferences[SettingsManager.LAST_DISMISSED_UPDATE_VERSION_KEY]
}
