package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.Composable
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus

/**
 * A thin wrapper: the three callbacks pass straight through, so navigation behaves exactly as in
 * SavedLapsScreen.
 */
@Composable
fun ReferenceLapScreen(
    onMenuClick: () -> Unit,
    onBackClick: () -> Unit,
    onNavigateToProfile: () -> Unit,
    telemetryStatus: TelemetryStatus
) {
    // Delegate to SavedLapsScreen, opening it on tab index 4.
    SavedLapsScreen(
        onBackPressed = onBackClick,
        onOpenDrawer = onMenuClick,
        onNavigateToProfile = onNavigateToProfile,
        initialTab = 4
    )
}
