package com.garnonex.pitcrewhub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lambda bodies lifted out of the `App()` composable so that their instances
 * can be shared across recompositions.
 */
object `ComposableSingletons$AppKt` {

    /**
     * Kept as a singleton `val` so the same composable lambda instance is
     * reused on every recomposition.
     */
    val lambda1461711354: @Composable (RowScope.() -> Unit) = { lambda1461711354Body() }

    private fun driversScreenActivate(
        scope: CoroutineScope,
        driverService: DriverManagementService,
        reloadDrivers: () -> Unit,
        currentScreen: MutableState<AppScreen>,
        profile: PlayerProfileEntity
    ) {
        // Order matters: the active driver is set before reloadDrivers runs, and the screen
        // changes only after the reload, so GtStats opens with the new active driver.
        scope.launch {
            val userId = profile.userId
            driverService.setActiveDriverId(userId)
            reloadDrivers()
            setCurrentScreen(currentScreen, AppScreen.GtStats)
        }
    }

    private fun driversScreenDelete(
        scope: CoroutineScope,
        driverService: DriverManagementService,
        reloadDrivers: () -> Unit,
        userId: String
    ) {
        scope.launch {
            driverService.deleteDriver(userId)
            // The list is reloaded after the delete so it no longer shows the removed driver.
            reloadDrivers()
        }
    }

    @Composable
    private fun sonyAuthErrorButton(sonyAuthError: MutableState<String?>) {
        // remember keeps one onClick instance across recompositions; clicking resets the error to
        // null.
        TextButton(
            onClick = remember { { setSonyAuthError(sonyAuthError, null) } },
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
            content = lambda1461711354
        )
    }

    @Composable
    private fun sonyAuthErrorText(error: String) {
        Text(text = error)
    }

    private fun onCompareFriend(
        globalIsProUser: MutableState<Boolean>,
        showGlobalProRequiredDialog: MutableState<Boolean>,
        comparisonFriendId: MutableState<String?>,
        currentScreen: MutableState<AppScreen>,
        onCompareFriendArg: String
    ) {
        // Non-pro users only get the dialog; comparisonFriendId and the current screen stay
        // unchanged.
        if (!readGlobalIsProUser(globalIsProUser)) {
            setShowGlobalProRequiredDialog(showGlobalProRequiredDialog, true)
            return
        }
        setComparisonFriendId(comparisonFriendId, onCompareFriendArg)
        setCurrentScreen(currentScreen, AppScreen.StatsComparison)
    }

    private fun onBack(
        previousScreen: MutableState<AppScreen?>,
        currentScreen: MutableState<AppScreen>
    ) {
        // With no previous screen recorded, back navigation falls back to Home.
        setCurrentScreen(currentScreen, readPreviousScreen(previousScreen) ?: AppScreen.Home)
    }

    private fun onReplayLap(
        lapToReplay: MutableState<SavedLapEntity?>,
        currentScreen: MutableState<AppScreen>,
        selectedLap: SavedLapEntity
    ) {
        // The lap is stored before switching screens so TelemetryReplay has it on its first
        // composition.
        setLapToReplay(lapToReplay, selectedLap)
        setCurrentScreen(currentScreen, AppScreen.TelemetryReplay)
    }

    private fun onCompareLaps(
        compareLap1: MutableState<SavedLapEntity?>,
        compareLap2: MutableState<SavedLapEntity?>,
        currentScreen: MutableState<AppScreen>,
        lap1: SavedLapEntity,
        lap2: SavedLapEntity
    ) {
        // Both laps are stored before the screen switch so CompareLap opens with both set.
        setCompareLap1(compareLap1, lap1)
        setCompareLap2(compareLap2, lap2)
        setCurrentScreen(currentScreen, AppScreen.CompareLap)
    }

    private fun DisposableEffectScope.onDisposeSavedLaps(
        startSavedLapsInCompareMode: MutableState<Boolean>,
        startSavedLapsInShareMode: MutableState<Boolean>
    ): DisposableEffectResult = onDispose {
        // Both start-mode flags are cleared when the effect leaves composition, so they apply to
        // one opening of the saved laps screen only.
        startSavedLapsInCompareMode.value = false
        startSavedLapsInShareMode.value = false
    }

    private fun onLeagueSelected(
        currentLeagueId: MutableState<Long?>,
        currentScreen: MutableState<AppScreen>,
        leagueId: Long
    ) {
        // The league id is set before the switch so LeagueDetail opens with it.
        setCurrentLeagueId(currentLeagueId, leagueId)
        setCurrentScreen(currentScreen, AppScreen.LeagueDetail)
    }

    @Composable
    private fun RowScope.reconnectingContent(isReconnectingVoice: MutableState<Boolean>) {
        // While reconnecting, a 16dp white spinner takes the place of the label.
        if (readIsReconnectingVoice(isReconnectingVoice)) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White
            )
        } else {
            Text("Reconnect", color = Color.White)
        }
    }
}
