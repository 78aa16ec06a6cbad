/*
 * Chooses and draws one screen per AppScreen value in a single when, and wires each screen's
 * callbacks to the shared state holders. Navigation is done only by writing currentScreen, after
 * setting whatever lap, league or friend value the target screen reads. Login and driver work runs
 * in coroutines on coroutineScope, through the ComposableSingletons.AppKt helpers or
 * navigateFromHome, and these get the holders themselves rather than delegated values. Several
 * routes, such as GT Stats to DailyRaces or TimeTrials and those screens on to Dashboard or
 * SavedLaps, wait on checkExistingSession and fall back to SonyLogin when it returns false. Laps
 * pass between screens through lapToReplay and compareLap1/compareLap2, which are set before the
 * screen switch.
 */
package com.garnonex.pitcrewhub

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.about.view.AboutScreen
import com.garnonex.pitcrewhub.about.view.OpenSourceReferencesDialog
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.auth.view.SonyLoginScreen
import com.garnonex.pitcrewhub.gtstats.DailyRacesScreen
import com.garnonex.pitcrewhub.gtstats.GtStatsScreen
import com.garnonex.pitcrewhub.gtstats.StatsComparisonScreen
import com.garnonex.pitcrewhub.gtstats.TimeTrialsScreen
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.broadcast.BroadcastSessionDialog
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import com.garnonex.pitcrewhub.league.view.DefineTiersScreen
import com.garnonex.pitcrewhub.league.view.StandingsScreen
import com.garnonex.pitcrewhub.league.view.LeagueDashboardScreen
import com.garnonex.pitcrewhub.league.view.DriversRosterScreen
import com.garnonex.pitcrewhub.league.view.AutomatedStatsScreen
import com.garnonex.pitcrewhub.league.view.LeagueDetailScreen
import com.garnonex.pitcrewhub.league.view.admin.LeagueAdminScreen
import com.garnonex.pitcrewhub.navigation.AppTopBar
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import com.garnonex.pitcrewhub.telemetry.view.TelemetryDashboardScreen
import com.garnonex.pitcrewhub.telemetry.view.TelemetryReplayScreen
import com.garnonex.pitcrewhub.telemetry.view.compare.TelemetryComparisonScreen
import com.garnonex.pitcrewhub.telemetry.view.ReferenceLapScreen
import com.garnonex.pitcrewhub.telemetry.view.SavedLapsScreen
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus
import com.garnonex.pitcrewhub.telemetry.view.CloudSearchScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ==========================================
// MAIN APP COMPOSABLE (THE ROUTER)
// ==========================================
/**
 * The screen router. AppScreenContent hands it the screen to draw and the app's state holders; each
 * holder is read and written here through a delegated local of the same name.
 */
@Composable
internal fun screenContentBody(
    animScreen: AppScreen,
    currentScreen: MutableState<AppScreen>,
    fetchProStatus: () -> Unit,
    telemetryService: GT7TelemetryService,
    coroutineScope: CoroutineScope,
    sonyAuthService: SonyAuthService,
    onNavigateToProfile: () -> Unit,
    openDrawer: () -> Unit,
    startSavedLapsInShareMode: MutableState<Boolean>,
    globalIsCheckingProStatus: MutableState<Boolean>,
    globalIsProUser: MutableState<Boolean>,
    showGlobalProRequiredDialog: MutableState<Boolean>,
    driverService: DriverManagementService,
    reloadDrivers: () -> Unit,
    savedDrivers: MutableState<List<PlayerProfileEntity>>,
    activeDriverId: MutableState<String?>,
    isSonyAuthenticating: MutableState<Boolean>,
    sonyAuthError: MutableState<String?>,
    comparisonFriendId: MutableState<String?>,
    previousScreen: MutableState<AppScreen>,
    startSavedLapsInCompareMode: MutableState<Boolean>,
    lapToReplay: MutableState<SavedLapEntity?>,
    compareLap1: MutableState<SavedLapEntity?>,
    compareLap2: MutableState<SavedLapEntity?>,
    status: State<TelemetryStatus>,
    leagueApiService: LeagueApiService,
    currentLeagueId: MutableState<Long?>
) {
    // The holders that navigateFromHome takes as they are.
    val currentScreenState = currentScreen
    // These copies keep a handle on each holder itself. The delegated vars declared below take the
    // same names as the parameters and shadow them, so after that point currentScreen,
    // sonyAuthError and the rest mean the held values. navigateFromHome and the AppKt helpers
    // write state from coroutines, so they need the holders, not a copied value.
    val startSavedLapsInShareModeState = startSavedLapsInShareMode
    val startSavedLapsInCompareModeState = startSavedLapsInCompareMode
    val globalIsCheckingProStatusState = globalIsCheckingProStatus
    val globalIsProUserState = globalIsProUser
    val showGlobalProRequiredDialogState = showGlobalProRequiredDialog
    val isSonyAuthenticatingState = isSonyAuthenticating
    val sonyAuthErrorState = sonyAuthError

    // The collected status feeds the About, ReferenceLap and league top bars.
    val status by status

    // Reading one of these vars during composition subscribes this function to that holder.
    // Assigning one, even inside a callback, writes straight through to the caller's MutableState.
    var currentScreen by currentScreen
    var comparisonFriendId by comparisonFriendId
    var previousScreen by previousScreen

    // States to open the SavedLaps screen in a given mode
    var startSavedLapsInCompareMode by startSavedLapsInCompareMode
    var startSavedLapsInShareMode by startSavedLapsInShareMode
    var lapToReplay by lapToReplay
    var compareLap1 by compareLap1
    var compareLap2 by compareLap2

    // --- GLOBAL PRO TIER VERIFICATION STATE ---
    var globalIsCheckingProStatus by globalIsCheckingProStatus
    // globalIsProUser is read as the isProUser prop of the stats screens and again at tap time in
    // the friend-comparison gate. The gates here only ever set showGlobalProRequiredDialog to
    // true, and nothing in this router draws or clears that dialog.
    var globalIsProUser by globalIsProUser
    var showGlobalProRequiredDialog by showGlobalProRequiredDialog

    // Only LeagueDashboard's detail callback writes this value, and it is kept after leaving, so a
    // later visit to LeagueDetail shows the last chosen league until another one is picked.
    var currentLeagueId by currentLeagueId

    // savedDrivers and activeDriverId are only read here, by the SonyLogin branch. Each successful
    // sign-in, selection or delete in that branch is followed by a reloadDrivers call.
    var savedDrivers by savedDrivers
    var activeDriverId by activeDriverId
    var isSonyAuthenticating by isSonyAuthenticating
    var sonyAuthError by sonyAuthError

    // Clear the compared laps once the user leaves the Compare screen
    DisposableEffect(animScreen) {
        onDispose {
            // onDispose captures the animScreen of its own composition, and the effect is keyed on
            // animScreen, so it runs when the screen changes or the router leaves. Only the effect
            // from a CompareLap composition clears the pair: going from SavedLaps to CompareLap
            // keeps the laps just stored, while going from CompareLap to SavedLaps or Home nulls
            // both.
            if (animScreen == AppScreen.CompareLap) {
                compareLap1 = null
                compareLap2 = null
            }
        }
    }

    // Branches on the animScreen parameter, not on the currentScreen var. The callbacks below only
    // write currentScreen, so which branch is drawn next depends on the animScreen the caller
    // passes back.
    when (animScreen) {

                // --- CHECKING SESSION SPLASH ---
                AppScreen.CheckingSession -> {
                    // No state is written in this branch, so the spinner stays until another value
                    // of animScreen is passed in.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }

                // --- AUTHENTICATION ---
                AppScreen.Auth -> {
                    // Success refreshes the pro status and then sets Home. The Sony session and
                    // saved drivers are left untouched, so GT Stats still routes through its own
                    // session checks later.
                    AuthScreen(
                        onSignInSuccessful = {
                            fetchProStatus()
                            currentScreen = AppScreen.Home
                        }
                    )
                }
                // --------------------------------

                AppScreen.Home -> {
                    // Home's Live Broadcast card opens the broadcast dialog.
                    var showBroadcastDialog by remember { mutableStateOf(false) }
                    // The dialog flag is remembered inside the Home branch, so drawing another
                    // branch drops it and a return to Home starts with the dialog closed. The
                    // dialog's dismiss callback is the only thing that sets it back to false.
                    if (showBroadcastDialog) BroadcastSessionDialog(telemetryService) { showBroadcastDialog = false }
                    // onNavigate hands the target and the card's share and pro flags to
                    // navigateFromHome, together with the raw holders, the pro-status holders and
                    // sonyAuthService. Logout runs logoutSony in coroutineScope and passes it the
                    // currentScreen holder itself.
                    HomeScreen(
                        telemetryService = telemetryService,
                        onNavigate = { target, startShare, isPro ->
                            navigateFromHome(
                                coroutineScope, startSavedLapsInShareModeState, globalIsCheckingProStatusState,
                                globalIsProUserState, showGlobalProRequiredDialogState, sonyAuthService,
                                currentScreenState, target, startShare, isPro
                            )
                        },
                        onLogout = {
                            coroutineScope.launch { logoutSony(sonyAuthService, currentScreenState) }
                        },
                        onNavigateToProfile = onNavigateToProfile,
                        onOpenDrawer = openDrawer,
                        onTriggerBroadcast = { showBroadcastDialog = true },
                        // Without a trigger the Patreon card takes the Discord check to the profile.
                        onTriggerPatreon = null,
                    )
                }

                AppScreen.Settings -> {
                    // Back always returns to Home, whichever screen opened Settings.
                    SettingsScreen(
                        onBackPressed = { currentScreen = AppScreen.Home },
                        onNavigateToProfile = onNavigateToProfile,
                        onOpenDrawer = openDrawer
                    )
                }

                // Screens whose areas are not in the build yet fall back to Home.
                AppScreen.Dashboard -> {
                    // onNavigateToInputTest checks the Sony session in a launched coroutine and
                    // changes screen only when the check returns: true opens GT Stats, false opens
                    // SonyLogin. The Dashboard stays on screen while the check runs, and each tap
                    // launches its own check.
                    TelemetryDashboardScreen(
                        telemetryService = telemetryService,
                        onNavigateToHome = { currentScreen = AppScreen.Home },
                        onNavigateToInputTest = {
                            coroutineScope.launch {
                                if (sonyAuthService.checkExistingSession()) {
                                    currentScreen = AppScreen.GtStats
                                } else {
                                    currentScreen = AppScreen.SonyLogin
                                }
                            }
                        },
                        onNavigateSavedLaps = { currentScreen = AppScreen.SavedLaps },
                        onNavigateToProfile = onNavigateToProfile,
                        onOpenDrawer = openDrawer
                    )
                }
                AppScreen.SonyLogin -> {
                    // Children of this Box are stacked in order, so the loading overlay and the
                    // error dialog are drawn over the login screen, which stays composed
                    // underneath.
                    Box(modifier = Modifier.fillMaxSize()) {
                        // The states are copied into locals so the login screen, the overlay and
                        // the error dialog below all read the same values within one composition.
                        val localDrivers = savedDrivers
                        val localActiveId = activeDriverId
                        val isLoading = isSonyAuthenticating
                        val authError = sonyAuthError

                        // The token, JSESSIONID and URL callbacks pass the holders to the AppKt
                        // helpers, which set the busy flag and clear the error inside the
                        // coroutine. On success those helpers reload drivers and open GT Stats; on
                        // failure they set sonyAuthError, which raises the dialog below.
                        SonyLoginScreen(
                            sonyAuthService = sonyAuthService,
                            savedDrivers = localDrivers,
                            activeDriverId = localActiveId,
                            isLoading = isLoading,
                            onRawCredentialsEntered = { npsso, accessToken, expiresAt ->
                                // The payload's npsso is the driver's user id. The driver is saved
                                // only once the token reads their stats; then GT Stats opens.
                                ComposableSingletons.AppKt.signInWithSonyToken(
                                    coroutineScope, sonyAuthService, driverService, reloadDrivers, isSonyAuthenticatingState,
                                    sonyAuthErrorState, currentScreenState, npsso, accessToken, expiresAt
                                )
                            },
                            onJsessionIdEntered = { jsessionId ->
                                ComposableSingletons.AppKt.signInWithJsessionId(
                                    coroutineScope, driverService, reloadDrivers, isSonyAuthenticatingState, sonyAuthErrorState,
                                    currentScreenState, jsessionId
                                )
                            },
                            onSelectDriver = { driver ->
                                isSonyAuthenticating = true
                                sonyAuthError = null
                                coroutineScope.launch {
                                    // Unlike the helper paths, the busy flag is raised and the
                                    // error cleared before the coroutine starts, so the overlay
                                    // appears as soon as the driver is tapped. A throw from
                                    // setActiveDriverId or reloadDrivers skips the screen switch
                                    // and stores the message. An exception whose message is null
                                    // leaves sonyAuthError null, so no dialog shows. The finally
                                    // block drops the busy flag on both outcomes.
                                    try {
                                        driverService.setActiveDriverId(driver.userId)
                                        reloadDrivers()
                                        currentScreen = AppScreen.GtStats
                                    } catch (e: Exception) {
                                        sonyAuthError = e.message
                                    } finally {
                                        isSonyAuthenticating = false
                                    }
                                }
                            },
                            onAddByUrl = { urlOrId ->
                                ComposableSingletons.AppKt.addDriverByUrlOrId(
                                    coroutineScope, driverService, reloadDrivers, isSonyAuthenticatingState, sonyAuthErrorState,
                                    currentScreenState, urlOrId
                                )
                            },
                            onDeleteDriver = { driverId ->
                                coroutineScope.launch {
                                    // Deleting raises no busy flag and sets no error. The list is
                                    // reloaded once the delete returns, so the removed driver
                                    // drops out of the login screen's list.
                                    driverService.deleteDriver(driverId)
                                    reloadDrivers()
                                }
                            },
                            onBack = {
                                if (savedDrivers.isNotEmpty()) {
                                    // savedDrivers is read when back is pressed, not when the
                                    // branch was drawn. With one or more saved drivers, back goes
                                    // to GT Stats; with an empty list, it goes to Home.
                                    currentScreen = AppScreen.GtStats
                                } else {
                                    currentScreen = AppScreen.Home
                                }
                            },
                            externalError = authError,
                            modifier = Modifier.fillMaxSize(),
                            onNavigateToProfile = onNavigateToProfile
                        )

                        // LOADING OVERLAY
                        if (isLoading) {
                            // ARGB colour with alpha 0x88 (136 of 255, about 53%) black. It dims
                            // the login screen behind the spinner without hiding it.
                            Box(modifier = Modifier.fillMaxSize().background(Color(0x88000000)), contentAlignment = Alignment.Center) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    CircularProgressIndicator(color = Color.White)
                                    Spacer(modifier = Modifier.height(16.dp))
                                    Text("Verifying credentials with Sony APIs...", color = Color.White)
                                }
                            }
                        }

                        // LOGIN ERROR DIALOG
                        authError?.let { error ->
                            AlertDialog(
                                onDismissRequest = { sonyAuthError = null },
                                title = { Text("Login Failed") },
                                text = { Text(error) },
                                confirmButton = {
                                    Button(onClick = { sonyAuthError = null }) { Text("Got it") }
                                }
                            )
                        }
                    }
                }

                AppScreen.GtStats -> {
                    GtStatsScreen(
                        authService = sonyAuthService,
                        onBackPressed = {
                            currentScreen = AppScreen.Home
                        },
                        onStartLogin = {
                            reloadDrivers() // Ensure list is fresh for the login screen
                            currentScreen = AppScreen.SonyLogin
                        },
                        onNavigateToTelemetry = { currentScreen = AppScreen.Dashboard },
                        onNavigateToSavedLaps = { currentScreen = AppScreen.SavedLaps },
                        onNavigateToRacers = {
                            coroutineScope.launch {
                                // onNavigateToRacers opens DailyRaces and onNavigateToInputTest
                                // opens TimeTrials. Both wait for checkExistingSession and send
                                // the user to SonyLogin when it returns false, while the telemetry
                                // and saved-laps routes from this screen switch at once with no
                                // session check.
                                if (sonyAuthService.checkExistingSession()) {
                                    currentScreen = AppScreen.DailyRaces
                                } else {
                                    currentScreen = AppScreen.SonyLogin
                                }
                            }
                        },
                        onNavigateToInputTest = {
                            coroutineScope.launch {
                                if (sonyAuthService.checkExistingSession()) {
                                    currentScreen = AppScreen.TimeTrials
                                } else {
                                    currentScreen = AppScreen.SonyLogin
                                }
                            }
                        },
                        onNavigateToProfile = onNavigateToProfile,
                        onNavigateToStats = { friendId ->
                            if (globalIsProUser) {
                                // The gate reads globalIsProUser at tap time. A pro user has the
                                // friend id stored before the switch, so StatsComparison finds it
                                // set; anyone else only gets the pro-required flag and stays on GT
                                // Stats.
                                comparisonFriendId = friendId
                                currentScreen = AppScreen.StatsComparison
                            } else {
                                showGlobalProRequiredDialog = true
                            }
                        },
                        onOpenDrawer = openDrawer,
                        isProUser = globalIsProUser,
                        onNavigateToProScreen = {
                            showGlobalProRequiredDialog = true
                        },
                        driverService = driverService
                    )
                }
                AppScreen.StatsComparison -> {
                    // The delegated state is copied to a local so the null check can smart-cast
                    // it.
                    val fId = comparisonFriendId
                    // With no friend id, the screen is sent back to GT Stats straight from
                    // composition, and nothing is drawn for this branch.
                    if (fId != null) {
                        StatsComparisonScreen(sonyAuthService, fId) { currentScreen = AppScreen.GtStats }
                    } else {
                        currentScreen = AppScreen.GtStats
                    }
                }
                AppScreen.DailyRaces -> {
                    // The telemetry and saved-laps routes both wait on checkExistingSession and
                    // fall back to SonyLogin, while onStartLogin goes to SonyLogin at once. Back
                    // always returns to GT Stats.
                    DailyRacesScreen(
                        authService = sonyAuthService,
                        onBackPressed = { currentScreen = AppScreen.GtStats },
                        onNavigateToTelemetry = {
                            coroutineScope.launch {
                                if (sonyAuthService.checkExistingSession()) {
                                    currentScreen = AppScreen.Dashboard
                                } else {
                                    currentScreen = AppScreen.SonyLogin
                                }
                            }
                        },
                        onNavigateToSavedLaps = {
                            coroutineScope.launch {
                                if (sonyAuthService.checkExistingSession()) {
                                    currentScreen = AppScreen.SavedLaps
                                } else {
                                    currentScreen = AppScreen.SonyLogin
                                }
                            }
                        },
                        onNavigateToProfile = onNavigateToProfile,
                        onOpenDrawer = openDrawer,
                        onStartLogin = {
                            currentScreen = AppScreen.SonyLogin
                        },
                        isProUser = globalIsProUser,
                        onNavigateToProScreen = { showGlobalProRequiredDialog = true }
                    )
                }
                AppScreen.TimeTrials -> {
                    // Routes exactly as DailyRaces does, including the session checks, with back
                    // returning to GT Stats.
                    TimeTrialsScreen(
                        authService = sonyAuthService,
                        onBackPressed = { currentScreen = AppScreen.GtStats },
                        onNavigateToTelemetry = {
                            coroutineScope.launch {
                                if (sonyAuthService.checkExistingSession()) {
                                    currentScreen = AppScreen.Dashboard
                                } else {
                                    currentScreen = AppScreen.SonyLogin
                                }
                            }
                        },
                        onNavigateToSavedLaps = {
                            coroutineScope.launch {
                                if (sonyAuthService.checkExistingSession()) {
                                    currentScreen = AppScreen.SavedLaps
                                } else {
                                    currentScreen = AppScreen.SonyLogin
                                }
                            }
                        },
                        onNavigateToProfile = onNavigateToProfile,
                        onOpenDrawer = openDrawer,
                        onStartLogin = {
                            currentScreen = AppScreen.SonyLogin
                        },
                        isProUser = globalIsProUser,
                        onNavigateToProScreen = { showGlobalProRequiredDialog = true }
                    )
                }
                AppScreen.UserProfile -> {
                    // Back returns to previousScreen, which this router only reads. If no caller
                    // has stored a screen there, back goes to the value the holder was created
                    // with.
                    UserProfileScreen(
                        onBack = { currentScreen = previousScreen },
                        onOpenDrawer = openDrawer,
                        // Patreon is linked on the About screen's Patreon card
                        onNavigateToPatreon = { currentScreen = AppScreen.About },
                        onRefreshProStatus = fetchProStatus
                    )
                }
                AppScreen.SavedLaps -> {
                    // The start flags are passed as initial modes. Replay and compare store their
                    // laps before changing currentScreen, so TelemetryReplay and CompareLap find
                    // them set. Back always goes to Home, even when SavedLaps was reached from a
                    // replay or from CompareLap.
                    SavedLapsScreen(
                        initialCompareMode = startSavedLapsInCompareMode,
                        initialShareMode = startSavedLapsInShareMode,
                        onBackPressed = { currentScreen = AppScreen.Home },
                        onReplayLap = { lap ->
                            lapToReplay = lap
                            currentScreen = AppScreen.TelemetryReplay
                        },
                        onCompareLaps = { refLap, obsLap ->
                            compareLap1 = refLap
                            compareLap2 = obsLap
                            currentScreen = AppScreen.CompareLap
                        },
                        onNavigateToProfile = onNavigateToProfile,
                        onOpenDrawer = openDrawer
                    )
                    // Reset the start modes when the screen leaves
                    DisposableEffect(Unit) { SavedLapModesDisposable(startSavedLapsInCompareModeState, startSavedLapsInShareModeState) }
                }
                AppScreen.TelemetryReplay -> {
                    // Both replay callbacks in this router, from SavedLaps and from ReferenceLap,
                    // assign lapToReplay before switching here, so a lap is present when
                    // TelemetryReplay is reached through them.
                    val lap = lapToReplay!!
                    TelemetryReplayScreen(
                        lap = lap,
                        onBack = { currentScreen = AppScreen.SavedLaps }
                    )
                }
                AppScreen.CompareLap -> {
                    // The delegated values are copied to locals so the null check below can
                    // smart-cast both laps.
                    val refLap = compareLap1
                    val obsLap = compareLap2

                    // Back clears the pair itself before returning to SavedLaps. The dispose
                    // effect at the top clears it again for any other way this screen is left.
                    if (refLap != null && obsLap != null) {
                        TelemetryComparisonScreen(
                            lap1 = refLap,
                            lap2 = obsLap,
                            onBack = {
                                compareLap1 = null
                                compareLap2 = null
                                currentScreen = AppScreen.SavedLaps
                            }
                        )
                    } else {
                        // With no lap pair chosen, the router sends the user to SavedLaps to pick
                        // one, in compare mode.
                        LaunchedEffect(Unit) {
                            // Keyed on Unit, the effect runs once when this else branch first
                            // composes, not on each recomposition. The compare flag is written
                            // before the screen so that SavedLaps reads it as its initial compare
                            // mode.
                            startSavedLapsInCompareMode = true
                            currentScreen = AppScreen.SavedLaps
                        }
                    }
                }
                AppScreen.About -> {
                    // showReferences is remembered in the About branch, so leaving About closes
                    // the references dialog and a return starts with it hidden.
                    var showReferences by remember { mutableStateOf(false) }
                    // currentTime is computed when this branch composes, and nothing here
                    // refreshes it on a timer, so it changes only when the branch recomposes.
                    AboutScreen(
                        onMenuClick = openDrawer,
                        onNavigateToProfile = onNavigateToProfile,
                        onNavigateToReferences = { showReferences = true },
                        telemetryStatus = status,
                        currentTime = getCurrentTimeHHmm()
                    )
                    if (showReferences) OpenSourceReferencesDialog(onDismiss = { showReferences = false })
                }
                AppScreen.ImportLap -> {
                    // CloudSearchScreen gets the title Import Lap here, and back returns to Home.
                    CloudSearchScreen(
                        title = "Import Lap",
                        onMenuClick = openDrawer,
                        onBackClick = { currentScreen = AppScreen.Home },
                        onNavigateToProfile = onNavigateToProfile
                    )
                }
                AppScreen.ReferenceLap -> {
                    // Replay and compare reuse the SavedLaps paths, so their back actions return
                    // to SavedLaps, not ReferenceLap. For example, a lap pair compared from here
                    // comes back to SavedLaps with the pair cleared.
                    ReferenceLapScreen(
                        onMenuClick = openDrawer,
                        onBackClick = { currentScreen = AppScreen.Home },
                        onNavigateToProfile = onNavigateToProfile,
                        telemetryStatus = status,
                        onReplayLap = { lap ->
                            lapToReplay = lap
                            currentScreen = AppScreen.TelemetryReplay
                        },
                        onCompareLaps = { refLap, obsLap ->
                            compareLap1 = refLap
                            compareLap2 = obsLap
                            currentScreen = AppScreen.CompareLap
                        }
                    )
                }

                // 0xFF0F172A is an opaque ARGB colour. The same value is repeated in all seven
                // league branches, so a change to the league background has to be made in each
                // one.
                AppScreen.LeagueDashboard -> {
                    // League screens render inside a Column with their own AppTopBar and fixed
                    // dark background.
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        AppTopBar(title = "League Racing", onMenuClick = openDrawer, onNavigateToHome = { currentScreen = AppScreen.Home }, telemetryStatus = status, onNavigateToProfile = onNavigateToProfile)
                        // The chosen id is stored in currentLeagueId before the switch, and
                        // LeagueDetail reads it back. The admin route carries no id.
                        LeagueDashboardScreen(apiService = leagueApiService, onNavigateToDetail = { id ->
                            currentLeagueId = id
                            currentScreen = AppScreen.LeagueDetail
                        }, onNavigateToAdmin = { currentScreen = AppScreen.LeagueAdmin })
                    }
                }

                AppScreen.LeagueDetail -> {
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        // On the league detail and admin screens, the top bar's home action
                        // returns to LeagueDashboard, not Home.
                        AppTopBar(title = "League Detail", onMenuClick = openDrawer, onNavigateToHome = { currentScreen = AppScreen.LeagueDashboard }, telemetryStatus = status, onNavigateToProfile = onNavigateToProfile)
                        // If no league id has been chosen, only the top bar is shown.
                        currentLeagueId?.let { id ->
                            LeagueDetailScreen(leagueId = id, apiService = leagueApiService, onBack = { currentScreen = AppScreen.LeagueDashboard })
                        }
                    }
                }

                AppScreen.LeagueAdmin -> {
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        AppTopBar(title = "League Admin", onMenuClick = openDrawer, onNavigateToHome = { currentScreen = AppScreen.LeagueDashboard }, telemetryStatus = status, onNavigateToProfile = onNavigateToProfile)
                        // This callback ignores any league id and always returns to
                        // LeagueDashboard.
                        LeagueAdminScreen(service = leagueApiService, onNavigateToLeague = { currentScreen = AppScreen.LeagueDashboard })
                    }
                }

                // DefineTiers, Standings, LeagueDrivers and CreateSeason are not reached from the
                // league dashboard or detail callbacks here. Both their top bar and their back
                // action go to Home, unlike LeagueDetail and LeagueAdmin, which return to
                // LeagueDashboard.
                AppScreen.DefineTiers -> {
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        AppTopBar(title = "Define Tiers", onMenuClick = openDrawer, onNavigateToHome = { currentScreen = AppScreen.Home }, telemetryStatus = status, onNavigateToProfile = onNavigateToProfile)
                        DefineTiersScreen(service = leagueApiService, onBack = { currentScreen = AppScreen.Home })
                    }
                }

                AppScreen.Standings -> {
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        AppTopBar(title = "League Standings", onMenuClick = openDrawer, onNavigateToHome = { currentScreen = AppScreen.Home }, telemetryStatus = status, onNavigateToProfile = onNavigateToProfile)
                        StandingsScreen(apiService = leagueApiService, onBack = { currentScreen = AppScreen.Home })
                    }
                }

                AppScreen.LeagueDrivers -> {
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        AppTopBar(title = "Driver Roster", onMenuClick = openDrawer, onNavigateToHome = { currentScreen = AppScreen.Home }, telemetryStatus = status, onNavigateToProfile = onNavigateToProfile)
                        DriversRosterScreen(service = leagueApiService, onBack = { currentScreen = AppScreen.Home })
                    }
                }

                AppScreen.CreateSeason -> {
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        AppTopBar(title = "Create a Season", onMenuClick = openDrawer, onNavigateToHome = { currentScreen = AppScreen.Home }, telemetryStatus = status, onNavigateToProfile = onNavigateToProfile)
                        // CreateSeason is drawn by AutomatedStatsScreen, and back returns to Home
                        // as in DefineTiers, Standings and LeagueDrivers.
                        AutomatedStatsScreen(service = leagueApiService, onBack = { currentScreen = AppScreen.Home })
                    }
                }
    }
}
