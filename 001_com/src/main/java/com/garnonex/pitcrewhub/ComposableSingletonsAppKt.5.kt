package com.garnonex.pitcrewhub

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import kotlinx.coroutines.CoroutineScope

// Drawer content: the animated current screen plus the global Pro and Discord voice dialogs.
@Composable
private fun currentScreenContent(
    currentScreen: MutableState<AppScreen>,
    fetchProStatus: () -> Unit,
    telemetryService: GT7TelemetryService,
    coroutineScope: CoroutineScope,
    sonyAuthService: SonyAuthService?,
    onNavigateToProfile: () -> Unit,
    reloadDrivers: () -> Unit,
    startSavedLapsInShareMode: MutableState<Boolean>,
    globalIsCheckingProStatus: MutableState<Boolean>,
    globalIsProUser: MutableState<Boolean>,
    showGlobalProRequiredDialog: MutableState<Boolean>,
    driverService: DriverManagementService?,
    savedDrivers: MutableState<List<String>>,
    activeDriverId: MutableState<Long?>,
    isSonyAuthenticating: MutableState<Boolean>,
    sonyAuthError: MutableState<String?>,
    comparisonFriendId: MutableState<Long?>,
    previousScreen: MutableState<AppScreen>,
    startSavedLapsInCompareMode: MutableState<Boolean>,
    lapToReplay: MutableState<SavedLapEntity?>,
    compareLap1: MutableState<SavedLapEntity?>,
    compareLap2: MutableState<SavedLapEntity?>,
    status: State<String>,
    leagueApiService: LeagueApiService?,
    currentLeagueId: MutableState<Long?>,
    showDiscordVoiceReconnectDialog: MutableState<Boolean>,
    discordVoiceLastGuildId: State<String?>,
    discordVoiceLastChannelId: State<String?>,
    discordVoiceLastGuildName: State<String?>,
    discordVoiceLastChannelName: State<String?>,
    isReconnectingVoice: MutableState<Boolean>,
    openDrawer: () -> Unit,
) {
    // Reading the state here subscribes this composable, so each change of current screen
    // recomposes it and hands AnimatedContent a new target.
    val screen = readCurrentScreen(currentScreen)
    // The background sits on the AnimatedContent container, so it fills the area behind both
    // screens while they move.
    val screenModifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))

    // During a transition the outgoing and incoming screens are both composed, so the body must
    // render from animScreen, not from currentScreen. Otherwise the leaving screen would switch to
    // the new one mid-animation.
    AnimatedContent(
        targetState = screen,
        modifier = screenModifier,
        transitionSpec = { contentTransform(this) }
    ) { animScreen ->
        screenContentBody(
            animScreen = animScreen,
            currentScreen = currentScreen,
            fetchProStatus = fetchProStatus,
            telemetryService = telemetryService,
            coroutineScope = coroutineScope,
            sonyAuthService = sonyAuthService,
            onNavigateToProfile = onNavigateToProfile,
            openDrawer = openDrawer,
            reloadDrivers = reloadDrivers,
            startSavedLapsInShareMode = startSavedLapsInShareMode,
            globalIsCheckingProStatus = globalIsCheckingProStatus,
            globalIsProUser = globalIsProUser,
            showGlobalProRequiredDialog = showGlobalProRequiredDialog,
            driverService = driverService,
            savedDrivers = savedDrivers,
            activeDriverId = activeDriverId,
            isSonyAuthenticating = isSonyAuthenticating,
            sonyAuthError = sonyAuthError,
            comparisonFriendId = comparisonFriendId,
            previousScreen = previousScreen,
            startSavedLapsInCompareMode = startSavedLapsInCompareMode,
            lapToReplay = lapToReplay,
            compareLap1 = compareLap1,
            compareLap2 = compareLap2,
            status = status,
            leagueApiService = leagueApiService,
            currentLeagueId = currentLeagueId
        )
    }
    
    // Global Pro Required Dialog
    if (readShowGlobalProRequiredDialog(showGlobalProRequiredDialog)) {
        // remember has no keys, so the cached lambda keeps the state object passed on first show.
        // This relies on the caller passing the same MutableState instance on every recomposition.
        // Leaving this branch drops the cached lambda, and it is built again the next time the
        // dialog shows.
        val dismiss = remember { { writeShowGlobalProRequiredDialog(showGlobalProRequiredDialog, false) } }
        // A back press or an outside tap only clears the flag. Navigation is left to the confirm
        // button, which also receives currentScreen.
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                proRequiredDialogConfirmButton(showGlobalProRequiredDialog, currentScreen)
            },
            dismissButton = {
                proRequiredDialogDismissButton(showGlobalProRequiredDialog)
            },
            title = {
                proRequiredDialogTitle()
            },
            text = {
                proRequiredDialogText()
            },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color(0xFFF59E0B),
            textContentColor = Color.White
        )
    }

    // Discord voice channel reconnect confirmation dialog
    if (readShowDiscordVoiceReconnectDialog(showDiscordVoiceReconnectDialog) && !readDiscordVoiceLastGuildId(discordVoiceLastGuildId).isNullOrBlank() && !readDiscordVoiceLastChannelId(discordVoiceLastChannelId).isNullOrBlank()) {
        // The dialog shows only when the flag is set and both the last guild id and the last
        // channel id are non-blank. A set flag with a blank id shows nothing and is not cleared.
        // Dismissing clears only the flag, so the stored ids stay for the next prompt.
        val dismissVr = remember { { writeShowDiscordVoiceReconnectDialog(showDiscordVoiceReconnectDialog, false) } }
        AlertDialog(
            onDismissRequest = dismissVr,
            confirmButton = {
                discordReconnectConfirmButton(coroutineScope, discordVoiceLastGuildId, discordVoiceLastChannelId, discordVoiceLastGuildName, discordVoiceLastChannelName, isReconnectingVoice, showDiscordVoiceReconnectDialog)
            },
            dismissButton = {
                discordReconnectDismissButton(showDiscordVoiceReconnectDialog)
            },
            title = {
                discordReconnectTitle()
            },
            text = {
                discordReconnectText(discordVoiceLastGuildName, discordVoiceLastChannelName)
            },
            containerColor = Color(0xFF1E293B)
        )
    }
}


/**
 * Called during composition, this read is what recomposes the caller when the screen changes.
 */
private fun readCurrentScreen(currentScreen: MutableState<AppScreen>): AppScreen {
    return currentScreen.value
}

/**
 * A write schedules recomposition of every composable that read this state. It is internal, unlike
 * most helpers here, so it can be called from outside this file.
 */
internal fun writeCurrentScreen(currentScreen: MutableState<AppScreen>, value: AppScreen) {
    currentScreen.value = value
}

private fun readCurrentLeagueId(currentLeagueId: MutableState<Long?>): Long? {
    return currentLeagueId.value
}

private fun writeCurrentLeagueId(currentLeagueId: MutableState<Long?>, value: Long?) {
    currentLeagueId.value = value
}

private fun readPreviousScreen(previousScreen: MutableState<AppScreen>): AppScreen {
    return previousScreen.value
}

private fun writePreviousScreen(previousScreen: MutableState<AppScreen>, value: AppScreen) {
    previousScreen.value = value
}

private fun readStartSavedLapsInShareMode(startSavedLapsInShareMode: MutableState<Boolean>): Boolean {
    return startSavedLapsInShareMode.value
}

private fun readLapToReplay(lapToReplay: MutableState<SavedLapEntity?>): SavedLapEntity? {
    return lapToReplay.value
}

private fun writeLapToReplay(lapToReplay: MutableState<SavedLapEntity?>, value: SavedLapEntity?) {
    lapToReplay.value = value
}

private fun readCompareLap1(compareLap1: MutableState<SavedLapEntity?>): SavedLapEntity? {
    return compareLap1.value
}

private fun writeCompareLap1(compareLap1: MutableState<SavedLapEntity?>, value: SavedLapEntity?) {
    compareLap1.value = value
}

private fun readCompareLap2(compareLap2: MutableState<SavedLapEntity?>): SavedLapEntity? {
    return compareLap2.value
}

private fun writeCompareLap2(compareLap2: MutableState<SavedLapEntity?>, value: SavedLapEntity?) {
    compareLap2.value = value
}

private fun readStartSavedLapsInCompareMode(startSavedLapsInCompareMode: MutableState<Boolean>): Boolean {
    return startSavedLapsInCompareMode.value
}

internal fun writeStartSavedLapsInCompareMode(startSavedLapsInCompareMode: MutableState<Boolean>, value: Boolean) {
    startSavedLapsInCompareMode.value = value
}
