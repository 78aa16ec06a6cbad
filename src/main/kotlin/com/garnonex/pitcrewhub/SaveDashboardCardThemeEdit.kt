/*
 * DataStore edit block that persists the chosen dashboard card theme as its id string under the
 * card theme preferences key.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences
import com.garnonex.pitcrewhub.telemetry.view.DashboardCardTheme

internal class SaveDashboardCardThemeEdit(private val theme: DashboardCardTheme) :
        suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsManager.DASHBOARD_CARD_THEME_KEY] = theme.id
    }
}
