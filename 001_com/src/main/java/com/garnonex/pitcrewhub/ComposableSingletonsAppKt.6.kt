package com.garnonex.pitcrewhub

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import com.garnonex.pitcrewhub.navigation.AppNavigationLayout
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hosts the root composable; every piece of app state is passed in as a State holder, so this
 * object keeps no state of its own.
 */
object ComposableSingletonsAppKt {
    /**
     * Takes MutableState holders rather than values so that nested screens can write navigation
     * and session changes back to the caller.
     */
    @Composable
    private fun AppContent(
        coroutineScope: CoroutineScope,
        fetchProStatus: () -> Unit,
        telemetryService: GT7TelemetryService,
        statusState: State<TelemetryStatus>,
        sonyAuthService: SonyAuthService,
        currentScreenState: MutableState<AppScreen>,
        hasAutoNavigatedState: MutableState<Boolean>,
        globalIsCheckingProStatusState: MutableState<Boolean>,
        globalIsProUserState: MutableState<Boolean>,
        showGlobalProRequiredDialogState: MutableState<Boolean>,
        onNavigateToProfile: () -> Unit,
        reloadDrivers: () -> Unit,
        startSavedLapsInShareModeState: MutableState<Boolean>,
        driverService: DriverManagementService,
        savedDriversState: MutableState<Any?>,
        activeDriverIdState: MutableState<Any?>,
        isSonyAuthenticatingState: MutableState<Boolean>,
        sonyAuthErrorState: MutableState<Any?>,
        comparisonFriendIdState: MutableState<Any?>,
        previousScreenState: MutableState<Any?>,
        startSavedLapsInCompareModeState: MutableState<Boolean>,
        lapToReplayState: MutableState<Any?>,
        compareLap1State: MutableState<Any?>,
        compareLap2State: MutableState<Any?>,
        leagueApiService: LeagueApiService,
        currentLeagueIdState: MutableState<Any?>,
        showDiscordVoiceReconnectDialogState: MutableState<Boolean>,
        discordVoiceLastGuildIdState: State<Any?>,
        discordVoiceLastChannelIdState: State<Any?>,
        discordVoiceLastGuildNameState: State<Any?>,
        discordVoiceLastChannelNameState: State<Any?>,
        isReconnectingVoiceState: MutableState<Boolean>
    ) {
        // Pick the start screen from the saved session
        LaunchedEffect(Unit) {
            // Runs independently of the session check below
            coroutineScope.launch {
            }

            // A non-null token, even a blank one, shows Home at once; the coroutine below then
            // sends a blank token back to Auth.
            val token = readSessionToken()
            val savedUsername = readSavedUsername()
            if (token != null) {
                currentScreenState.value = AppScreen.Home
                fetchProStatus()
                coroutineScope.launch {
                    if (token.isBlank()) {
                        currentScreenState.value = AppScreen.Auth
                    } else {
                        fetchProStatus()
                    }
                }
            } else if (savedUsername == "Guest") {
                // A saved "Guest" username reaches Home with no token and no pro-status fetch.
                currentScreenState.value = AppScreen.Home
            } else {
                currentScreenState.value = AppScreen.Auth
            }
        }

        // One telemetry listener, gated by screen
        val shouldListen = currentScreenState.value == AppScreen.Home || currentScreenState.value == AppScreen.Dashboard
        // Keyed on the boolean rather than the screen, so moving between Home and Dashboard keeps
        // one listener running without a restart.
        DisposableEffect(shouldListen, telemetryService) {
            if (shouldListen) {
                telemetryService.startListening()
            } else {
                telemetryService.stopListening()
            }
            // Stopping happens when the effect reruns with shouldListen false, not on dispose.
            onDispose { }
        }

        // Auto-navigate to the dashboard once telemetry connects on the home screen
        LaunchedEffect(statusState.value, currentScreenState.value) {
            // Jumps to Dashboard only once per connection, so a user who returns to Home while
            // still connected is not pulled back.
            if (statusState.value == TelemetryStatus.Connected && currentScreenState.value == AppScreen.Home) {
                if (!hasAutoNavigatedState.value) {
                    currentScreenState.value = AppScreen.Dashboard
                    hasAutoNavigatedState.value = true
                }
            } else if (statusState.value != TelemetryStatus.Connected) {
                // Clearing the flag when the connection drops lets the next connection
                // auto-navigate again.
                hasAutoNavigatedState.value = false
            }
        }

        AppNavigationLayout(
            currentScreenState.value,
            { screen ->
                currentScreenState.value = screen
            },
            {
                // The screen switches to Auth only after logout has returned.
                coroutineScope.launch {
                    sonyAuthService.logout()
                    currentScreenState.value = AppScreen.Auth
                }
            },
            statusState.value
        ) { navigationAction ->
            AppScreenContent(
                currentScreenState,
                fetchProStatus,
                telemetryService,
                coroutineScope,
                sonyAuthService,
                onNavigateToProfile,
                reloadDrivers,
                startSavedLapsInShareModeState,
                globalIsCheckingProStatusState,
                globalIsProUserState,
                showGlobalProRequiredDialogState,
                driverService,
                savedDriversState,
                activeDriverIdState,
                isSonyAuthenticatingState,
                sonyAuthErrorState,
                comparisonFriendIdState,
                previousScreenState,
                startSavedLapsInCompareModeState,
                lapToReplayState,
                compareLap1State,
                compareLap2State,
                statusState,
                leagueApiService,
                currentLeagueIdState,
                showDiscordVoiceReconnectDialogState,
                discordVoiceLastGuildIdState,
                discordVoiceLastChannelIdState,
                discordVoiceLastGuildNameState,
                discordVoiceLastChannelNameState,
                isReconnectingVoiceState,
                navigationAction
            )
        }
    }
}
