package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.Composable
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus

/**
 * A thin wrapper: the callbacks pass straight through, so navigation behaves exactly as in
 * SavedLapsScreen.
 */
@Composable
fun ReferenceLapScreen(
    onMenuClick: () -> Unit,
    onBackClick: () -> Unit,
    onNavigateToProfile: () -> Unit,
    telemetryStatus: TelemetryStatus,
    onReplayLap: (SavedLapEntity) -> Unit = {},
    onCompareLaps: (SavedLapEntity, SavedLapEntity) -> Unit = { _, _ -> }
) {
    // Delegate to SavedLapsScreen, opening it on tab index 4.
    SavedLapsScreen(
        onBackPressed = onBackClick,
        onOpenDrawer = onMenuClick,
        onNavigateToProfile = onNavigateToProfile,
        onReplayLap = onReplayLap,
        onCompareLaps = onCompareLaps,
        initialTab = 4
    )
}
