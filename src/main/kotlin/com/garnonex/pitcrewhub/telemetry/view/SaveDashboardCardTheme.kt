/*
 * Saves the selected dashboard card theme through SettingsManager.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.SettingsManager

private suspend fun saveDashboardCardTheme(theme: DashboardCardTheme) {
    SettingsManager.saveDashboardCardTheme(theme)
}
