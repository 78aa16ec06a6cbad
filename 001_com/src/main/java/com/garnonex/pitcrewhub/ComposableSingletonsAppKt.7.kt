package com.garnonex.pitcrewhub

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.discord.DiscordVoiceApiClient
import com.garnonex.pitcrewhub.gtstats.CrowdsourcedSyncWorker
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ComposableSingletonsAppKt {

    @Composable
    private fun AppContent() {
        KeepScreenOn(true)
        BindSystemBarsVisibility(false)
        
        // Every launch starts on CheckingSession before any other screen is shown.
        val currentScreenState = remember { mutableStateOf(AppScreen.CheckingSession) }
        val currentLeagueIdState = remember { mutableStateOf<String?>(null) }
        val leagueApiService = remember { com.garnonex.pitcrewhub.league.service.LeagueApiService() }
        val previousScreenState = remember { mutableStateOf<AppScreen?>(null) }
        
        // Replay states
        val lapToReplayState = remember { mutableStateOf<SavedLap?>(null) }
        val compareLap1State = remember { mutableStateOf<SavedLap?>(null) }
        val compareLap2State = remember { mutableStateOf<SavedLap?>(null) }
        val startSavedLapsInCompareModeState = remember { mutableStateOf(false) }
        val startSavedLapsInShareModeState = remember { mutableStateOf(false) }
        val comparisonFriendIdState = remember { mutableStateOf<String?>(null) }
        
        val onNavigateToProfile = remember { { navigateToProfile(currentScreenState, previousScreenState) } }
        
        // PlayStation IP
        val playstationIpState = SettingsManager.playstationIpFlow.collectAsState("255.255.255.255")
        val playstationIp = playstationIpState.value
        
        val telemetryService = remember(playstationIp) { 
            GT7TelemetryService(playstationIp)
        }
        
        val statusState = telemetryService.status.collectAsState()
        val hasAutoNavigatedState = remember { mutableStateOf(false) }
        
        // Crowdsourced
        val sonyAuthService = remember { SonyAuthService() }
        
        // Sony authentication
        val coroutineScope = rememberCoroutineScope()
        val isSonyAuthenticatingState = remember { mutableStateOf(false) }
        val sonyAuthErrorState = remember { mutableStateOf<String?>(null) }
        // sonyAuthService is remembered without keys, so this service is built once per
        // composition.
        val driverService = remember(sonyAuthService) { DriverManagementService(sonyAuthService) }
        val savedDriversState = remember { mutableStateOf<List<Driver>>(emptyList()) }
        val activeDriverIdState = remember { mutableStateOf<String?>(null) }
        // Remembered so callers get a stable lambda. The reload runs in the composition scope and
        // is cancelled when AppContent leaves composition.
        val reloadDrivers = remember(coroutineScope, driverService) {
            {
                coroutineScope.launch {
                    reloadDriversTask(driverService, savedDriversState, activeDriverIdState)
                }
                // Returning Unit makes the lambda a () -> Unit instead of returning the launched
                // Job.
                Unit
            }
        }

        // Runs once each time AppContent enters composition: it loads drivers and starts the
        // crowdsourced sync.
        LaunchedEffect(Unit) {
            reloadDrivers()
            CrowdsourcedSyncWorker.start(sonyAuthService)
        }

        // Discord VC auto-reconnect support
        val discordVoiceChannelIdState = SettingsManager.discordVoiceChannelIdFlow.collectAsState(null)
        val discordVoiceAutoReconnectState = SettingsManager.discordVoiceAutoReconnectFlow.collectAsState(false)
        val discordVoiceLastGuildIdState = SettingsManager.discordVoiceLastGuildIdFlow.collectAsState(null)
        val discordVoiceLastGuildNameState = SettingsManager.discordVoiceLastGuildNameFlow.collectAsState(null)
        val discordVoiceLastChannelIdState = SettingsManager.discordVoiceLastChannelIdFlow.collectAsState(null)
        val discordVoiceLastChannelNameState = SettingsManager.discordVoiceLastChannelNameFlow.collectAsState(null)
        val showDiscordVoiceReconnectDialogState = remember { mutableStateOf(false) }
        val isReconnectingVoiceState = remember { mutableStateOf(false) }
        // Session-only flag so the prompt doesn't re-show.
        val hasPromptedVoiceReconnectState = remember { mutableStateOf(false) }
        
        val discordVoiceAutoReconnect = discordVoiceAutoReconnectState.value
        val discordVoiceLastGuildId = discordVoiceLastGuildIdState.value
        val discordVoiceLastChannelId = discordVoiceLastChannelIdState.value

        // Rechecked whenever the auto-reconnect setting or the last guild or channel changes.
        // Current values are read from state rather than from the keys.
        LaunchedEffect(discordVoiceAutoReconnect, discordVoiceLastGuildId, discordVoiceLastChannelId) {
            if (!hasPromptedVoiceReconnectState.value && discordVoiceAutoReconnectState.value) {
                val channelId = discordVoiceChannelIdState.value
                // Only offer a reconnect while not currently in a voice channel.
                if (channelId.isNullOrBlank() &&
                    !discordVoiceLastGuildIdState.value.isNullOrBlank() &&
                    !discordVoiceLastChannelIdState.value.isNullOrBlank()
                ) {
                    val token = readSessionToken()
                    // Without a session token the flag stays unset, so a later key change can
                    // still show the prompt.
                    if (token != null) {
                        // Set before showing the dialog, so it appears at most once while this
                        // composition lives.
                        hasPromptedVoiceReconnectState.value = true
                        showDiscordVoiceReconnectDialogState.value = true
                    }
                }
            }
        }

        // Native voice state heartbeat while user remains in voice.
        val discordVoiceChannelId = discordVoiceChannelIdState.value
        // Keyed on the channel id, so joining another channel cancels this loop and starts a new
        // one. The loop only ends when the effect is cancelled. The first heartbeat goes out
        // immediately, then one every 45 seconds.
        LaunchedEffect(discordVoiceChannelId) {
            if (discordVoiceChannelIdState.value.isNullOrBlank()) return@LaunchedEffect
            while (true) {
                val token = readSessionToken()
                if (token != null) {
                    try {
                        // Failures are swallowed so one bad heartbeat doesn't stop the loop.
                        DiscordVoiceApiClient.sendHeartbeat(token)
                    } catch (_: Exception) {}
                }
                delay(45_000)
            }
        }

        // Global PRO Status
        val globalIsProUserState = remember { mutableStateOf(false) }
        val globalIsCheckingProStatusState = remember { mutableStateOf(true) }
        val showGlobalProRequiredDialogState = remember { mutableStateOf(false) }
        
        val fetchProStatus = remember(coroutineScope) {
            {
                coroutineScope.launch {
                    loadProStatus(globalIsCheckingProStatusState, globalIsProUserState)
                }
                // Returning Unit keeps the lambda a () -> Unit rather than yielding the Job.
                Unit
            }
        }

        // The remembered lambda keeps the same identity across recompositions, so readers of
        // LocalNavigateToHome aren't recomposed just for a new instance.
        CompositionLocalProvider(LocalNavigateToHome provides remember { { currentScreenState.value = AppScreen.Home } }) {
            AppContentBody(
                coroutineScope, fetchProStatus, telemetryService, statusState, sonyAuthService,
                currentScreenState, hasAutoNavigatedState, globalIsCheckingProStatusState,
                globalIsProUserState, showGlobalProRequiredDialogState, onNavigateToProfile,
                reloadDrivers, startSavedLapsInShareModeState, driverService, savedDriversState,
                activeDriverIdState, isSonyAuthenticatingState, sonyAuthErrorState,
                comparisonFriendIdState, previousScreenState, startSavedLapsInCompareModeState,
                lapToReplayState, compareLap1State, compareLap2State, leagueApiService,
                currentLeagueIdState, showDiscordVoiceReconnectDialogState, discordVoiceLastGuildIdState,
                discordVoiceLastChannelIdState, discordVoiceLastGuildNameState,
                discordVoiceLastChannelNameState, isReconnectingVoiceState
            )
        }
    }
}
