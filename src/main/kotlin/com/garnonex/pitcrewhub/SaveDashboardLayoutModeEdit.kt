/*
 * Writes the chosen dashboard layout mode into the passed preferences as its enum constant name.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsManager.saveDashboardLayoutModeEdit(
    preferences: MutablePreferences,
    mode: DashboardLayoutMode,
) {
    preferences[SettingsManager.DASHBOARD_LAYOUT_MODE_KEY] = mode.name
}
