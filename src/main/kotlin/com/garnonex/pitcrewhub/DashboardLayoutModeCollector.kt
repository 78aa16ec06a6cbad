/*
 * Turns each Preferences snapshot into a DashboardLayoutMode for the downstream collector, with
 * one emission per snapshot.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

private class DashboardLayoutModeCollector(
    private val downstream: FlowCollector<DashboardLayoutMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val modeStr = value[SettingsManager.DASHBOARD_LAYOUT_MODE_KEY]
        val mode = if (modeStr != null) {
            // valueOf throws for a stored name that matches no constant, so that case and an
            // absent key both fall back to ROWS.
            try {
                DashboardLayoutMode.valueOf(modeStr)
            } catch (e: Exception) {
                DashboardLayoutMode.ROWS
            }
        } else {
            DashboardLayoutMode.ROWS
        }
        downstream.emit(mode)
    }
}
