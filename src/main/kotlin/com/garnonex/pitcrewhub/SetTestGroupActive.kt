/*
 * Stores the flag as given under the test-group key in editable DataStore preferences.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTestGroupActive(active: Boolean) {
    this[SettingsManager.TEST_GROUP_ACTIVE_KEY] = active
}
