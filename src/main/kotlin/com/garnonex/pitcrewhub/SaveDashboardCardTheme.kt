/*
 * Passes the chosen card theme straight to SettingsManager without changing it.
 */
package com.garnonex.pitcrewhub

import com.garnonex.pitcrewhub.telemetry.view.DashboardCardTheme

suspend fun saveDashboardCardTheme(theme: DashboardCardTheme) {
    SettingsManager.saveDashboardCardTheme(theme)
}
