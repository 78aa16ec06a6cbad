/*
 * Persists the chosen dashboard card theme through SettingsManager.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.SettingsManager

suspend fun saveDashboardTheme(
    theme: DashboardCardTheme
) {
    SettingsManager.saveDashboardCardTheme(
        theme
    )
}
