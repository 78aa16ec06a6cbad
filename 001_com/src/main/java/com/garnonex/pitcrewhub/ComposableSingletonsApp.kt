package com.garnonex.pitcrewhub

import androidx.compose.animation.AnimatedContent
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.about.view.AboutScreen
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.auth.view.SonyLoginScreen
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.gtstats.DailyRacesScreen
import com.garnonex.pitcrewhub.gtstats.GtStatsScreen
import com.garnonex.pitcrewhub.gtstats.StatsComparisonScreen
import com.garnonex.pitcrewhub.gtstats.TimeTrialsScreen
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import com.garnonex.pitcrewhub.league.view.AutomatedStatsScreen
import com.garnonex.pitcrewhub.league.view.DefineTiersScreen
import com.garnonex.pitcrewhub.league.view.DriversRosterScreen
import com.garnonex.pitcrewhub.league.view.LeagueDashboardScreen
import com.garnonex.pitcrewhub.league.view.LeagueDetailScreen
import com.garnonex.pitcrewhub.league.view.StandingsScreen
import com.garnonex.pitcrewhub.league.view.admin.LeagueAdminScreen
import com.garnonex.pitcrewhub.navigation.AppTopBar
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import com.garnonex.pitcrewhub.telemetry.view.CloudSearchScreen
import com.garnonex.pitcrewhub.telemetry.view.ReferenceLapScreen
import com.garnonex.pitcrewhub.telemetry.view.SavedLapsScreen
import com.garnonex.pitcrewhub.telemetry.view.TelemetryDashboardScreen
import com.garnonex.pitcrewhub.telemetry.view.TelemetryReplayScreen
import com.garnonex.pitcrewhub.telemetry.view.compare.TelemetryComparisonScreen
import kotlinx.coroutines.launch

// ==========================================
// MAIN APP COMPOSABLE (THE ROUTER)
// ==========================================
@Composable
fun App(
    telemetryService: GT7TelemetryService,
    sonyAuthService: SonyAuthService,
    licenseService: LicenseService,
    driverService: DriverManagementService,
    leagueApiService: LeagueApiService
) {
    // The collected status feeds the About, ReferenceLap and league top bars.
    val status by telemetryService.status.collectAsState()
    val coroutineScope = rememberCoroutineScope()

    // The app starts on the splash branch and stays there until the startup effect routes to Home
    // or SonyLogin.
    var currentScreen by remember { mutableStateOf(AppScreen.CheckingSession) }
    var comparisonFriendId by remember { mutableStateOf<String?>(null) }
    var previousScreen by remember { mutableStateOf(AppScreen.Home) }

    // States to open the SavedLaps screen in a given mode
    var startSavedLapsInCompareMode by remember { mutableStateOf(false) }
    var startSavedLapsInShareMode by remember { mutableStateOf(false) }
    var lapToReplay by remember { mutableStateOf<SavedLapEntity?>(null) }
    var compareLap1 by remember { mutableStateOf<SavedLapEntity?>(null) }
    var compareLap2 by remember { mutableStateOf<SavedLapEntity?>(null) }

    // --- GLOBAL PRO TIER VERIFICATION STATE ---
    var globalIsCheckingProStatus by remember { mutableStateOf(false) }
    var globalIsProUser by remember { mutableStateOf(false) }
    var showGlobalProRequiredDialog by remember { mutableStateOf(false) }

    var currentLeagueId by remember { mutableStateOf<Long?>(null) }

    // Ask whether this device is activated for the Pro tier
    val fetchProStatus = {
        globalIsCheckingProStatus = true
        coroutineScope.launch {
            // The stored token is hashed first. verifyActivation receives only that hash.
            val tokenHash = licenseService.getHashedToken()
            val result = licenseService.verifyActivation(tokenHash)


            globalIsProUser = (result as LicenseState.Activated).isPro
            globalIsCheckingProStatus = false
        }
    }

    var savedDrivers by remember { mutableStateOf<List<DriverEntity>>(emptyList()) }
    var activeDriverId by remember { mutableStateOf<String?>(null) }
    var isSonyAuthenticating by remember { mutableStateOf(false) }
    var sonyAuthError by remember { mutableStateOf<String?>(null) }

    // The two reads run in sequence inside one coroutine, so activeDriverId is read after the
    // driver list has been fetched.
    val reloadDrivers = {
        coroutineScope.launch {
            savedDrivers = driverService.getAllDrivers()
            activeDriverId = driverService.getActiveDriverId()
        }
    }

    // Records the screen the profile was opened from, so the profile's back action returns there.
    val onNavigateToProfile = {
        previousScreen = currentScreen
        currentScreen = AppScreen.UserProfile
    }

    // Runs once when App first enters composition. fetchProStatus and reloadDrivers each launch
    // their own coroutine and return at once, so both run alongside the session check below rather
    // than before it.
    LaunchedEffect(Unit) {
        reloadDrivers()
        fetchProStatus()
        // Check DB to see if they have a valid login saved
        if (sonyAuthService.checkExistingSession()) {
            currentScreen = AppScreen.Home
            // Drivers are loaded a second time once a saved session is confirmed, so the list
            // reflects that session and not the first load, which raced the check.
            reloadDrivers()
        } else {
            currentScreen = AppScreen.SonyLogin // Force them to login!
        }
    }

    // Clear the compared laps once the user leaves the Compare screen
    DisposableEffect(currentScreen) {
        if (currentScreen != AppScreen.CompareLap) {
            compareLap1 = null
            compareLap2 = null
        }

        onDispose {}
    }

    AppTheme(
        currentScreen = currentScreen,
        onNavigateHome = { currentScreen = AppScreen.Home },
        onNavigateSettings = { currentScreen = AppScreen.Settings },
        onNavigateAbout = { currentScreen = AppScreen.About },
        onNavigateDashboard = { currentScreen = AppScreen.Dashboard },
        onNavigateSavedLaps = { currentScreen = AppScreen.SavedLaps },
        onNavigateGtStats = { currentScreen = AppScreen.GtStats },
        onNavigateDailyRaces = { currentScreen = AppScreen.DailyRaces },
        onNavigateTimeTrials = { currentScreen = AppScreen.TimeTrials },
        onNavigateImportLap = { currentScreen = AppScreen.ImportLap },
        onNavigateReplay = { currentScreen = AppScreen.ReferenceLap },

        onNavigateLeagueDashboard = { currentScreen = AppScreen.LeagueDashboard },
        onNavigateDefineTiers = { currentScreen = AppScreen.DefineTiers },
        onNavigateStandings = { currentScreen = AppScreen.Standings },
        onNavigateLeagueDrivers = { currentScreen = AppScreen.LeagueDrivers },
        onNavigateCreateSeason = { currentScreen = AppScreen.CreateSeason }
    ) { openDrawer ->
        AnimatedContent(targetState = currentScreen) { screen ->
            when (screen) {

                // --- CHECKING SESSION SPLASH ---
                AppScreen.CheckingSession -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }

                // --- AUTHENTICATION ---
                AppScreen.Auth -> {
                    AuthScreen(
                        onAuthSuccess = {
                            fetchProStatus()
                            currentScreen = AppScreen.Home
                        }
                    )
                }
                // --------------------------------

                AppScreen.Home -> {
                    HomeScreen(
                        telemetryService = telemetryService,
                        onNavigateToMenuDetail = { target, requiresPro, shareMode ->
                            if (requiresPro && !globalIsCheckingProStatus && !globalIsProUser) {
                                showGlobalProRequiredDialog = true
                            } else if (target == AppScreen.GtStats) {
                                // GT stats need a valid Sony session
                                coroutineScope.launch {
                                    if (sonyAuthService.checkExistingSession()) {
                                        currentScreen = AppScreen.GtStats
                                    } else {
                                        currentScreen = AppScreen.SonyLogin
                                    }
                                }
                            } else {
                                // The share mode is recorded only on this path. The Pro dialog and
                                // the GtStats paths leave the previous value in place.
                                startSavedLapsInShareMode = shareMode
                                currentScreen = target
                            }
                        },
                        onNavigateToInputTest = {
                            coroutineScope.launch {
                                if (sonyAuthService.checkExistingSession()) {
                                    currentScreen = AppScreen.GtStats
                                } else {
                                    currentScreen = AppScreen.SonyLogin
                                }
                            }
                        },
                        onNavigateToProfile = onNavigateToProfile,
                        onOpenDrawer = openDrawer,
                    )
                }
                AppScreen.Dashboard -> {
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
                    Box(modifier = Modifier.fillMaxSize()) {
                        // The states are copied into locals so the login screen, the overlay and
                        // the error dialog below all read the same values within one composition.
                        val localDrivers = savedDrivers
                        val localActiveId = activeDriverId
                        val isLoading = isSonyAuthenticating
                        val authError = sonyAuthError

                        SonyLoginScreen(
                            authService = sonyAuthService,
                            savedDrivers = localDrivers,
                            activeDriverId = localActiveId,
                            isAuthenticating = isLoading,
                            onLoginFinished = { accessToken, refreshToken, expiresAt ->
                                isSonyAuthenticating = true
                                sonyAuthError = null
                                coroutineScope.launch {
                                    try {
                                        val driver = sonyAuthService.completeLogin(accessToken, refreshToken, expiresAt)
                                        driverService.saveDriver(driver)
                                        // reloadDrivers starts its own coroutine, so the screen
                                        // switch below does not wait for the refreshed list.
                                        reloadDrivers()
                                        currentScreen = AppScreen.GtStats // Routes to GT Stats!
                                    } catch (e: Exception) {
                                        // A null message leaves sonyAuthError null. authError?.let
                                        // then renders no dialog for that failure.
                                        sonyAuthError = e.message
                                    } finally {
                                        isSonyAuthenticating = false
                                    }
                                }
                            },
                            onSelectDriver = { driverId ->
                                isSonyAuthenticating = true
                                sonyAuthError = null
                                coroutineScope.launch {
                                    try {
                                        driverService.switchToDriver(driverId)
                                        reloadDrivers()
                                        currentScreen = AppScreen.GtStats
                                    } catch (e: Exception) {
                                        sonyAuthError = e.message
                                    } finally {
                                        isSonyAuthenticating = false
                                    }
                                }
                            },
                            onAddDriver = { onlineId ->
                                isSonyAuthenticating = true
                                sonyAuthError = null
                                coroutineScope.launch {
                                    try {
                                        driverService.addDriver(onlineId)
                                        reloadDrivers()
                                        currentScreen = AppScreen.GtStats
                                    } catch (e: Exception) {
                                        sonyAuthError = e.message
                                    } finally {
                                        isSonyAuthenticating = false
                                    }
                                }
                            },
                            onOpenProfileTracker = { profile: PlayerProfileEntity ->
                                coroutineScope.launch {
                                    driverService.trackProfile(profile)
                                    reloadDrivers()
                                    currentScreen = AppScreen.GtStats
                                }
                            },
                            onDeleteDriver = { driverId ->
                                coroutineScope.launch {
                                    driverService.deleteDriver(driverId)
                                    reloadDrivers()
                                }
                            },
                            onBackPressed = {
                                if (savedDrivers.isNotEmpty()) {
                                    currentScreen = AppScreen.GtStats
                                } else {
                                    currentScreen = AppScreen.Home
                                }
                            },
                            authErrorMessage = authError,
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
                        }
                    )
                }
                AppScreen.StatsComparison -> {
                    // The delegated state is copied to a local so the null check can smart-cast
                    // it.
                    val fId = comparisonFriendId
                    if (fId != null) {
                        StatsComparisonScreen(sonyAuthService, fId) { currentScreen = AppScreen.GtStats }
                    } else {
                        currentScreen = AppScreen.GtStats
                    }
                }
                AppScreen.DailyRaces -> {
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
                AppScreen.Settings -> {
                    SettingsScreen(
                        onBackPressed = { currentScreen = AppScreen.Home },
                        onNavigateToProfile = onNavigateToProfile,
                        onOpenDrawer = openDrawer
                    )
                }

                AppScreen.UserProfile -> {
                    UserProfileScreen(
                        onBackPressed = { currentScreen = previousScreen },
                        onOpenDrawer = openDrawer
                    )
                }

                AppScreen.SavedLaps -> {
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
                    DisposableEffect(Unit) {
                        onDispose {
                            startSavedLapsInCompareMode = false
                            startSavedLapsInShareMode = false
                        }
                    }
                }

                AppScreen.TelemetryReplay -> {
                    val lap = lapToReplay!!
                    TelemetryReplayScreen(
                        lapToReplay = lap,
                        onBackPressed = { currentScreen = AppScreen.SavedLaps }
                    )
                }

                AppScreen.CompareLap -> {
                    val refLap = compareLap1
                    val obsLap = compareLap2

                    if (refLap != null && obsLap != null) {
                        TelemetryComparisonScreen(
                            refLap = refLap,
                            obsLap = obsLap,
                            onBackPressed = {
                                compareLap1 = null
                                compareLap2 = null
                                currentScreen = AppScreen.SavedLaps
                            }
                        )
                    } else {
                        // With no lap pair chosen, the router sends the user to SavedLaps to pick
                        // one. The compare flag is set before the screen switch so SavedLaps sees
                        // it as initialCompareMode when it first composes.
                        LaunchedEffect(Unit) {
                            startSavedLapsInCompareMode = true
                            currentScreen = AppScreen.SavedLaps
                        }
                    }
                }

                AppScreen.About -> {
                    AboutScreen(
                        onOpenDrawer = openDrawer,
                        onNavigateToProfile = onNavigateToProfile,
                        status = status,
                        scanRateText = ""
                    )
                }
                AppScreen.ImportLap -> {
                    CloudSearchScreen(
                        context = "Import Lap",
                        openDrawer = openDrawer,
                        onBackPressed = { currentScreen = AppScreen.Home },
                        onNavigateToProfile = onNavigateToProfile
                    )
                }
                AppScreen.ReferenceLap -> {
                    ReferenceLapScreen(
                        openDrawer = openDrawer,
                        onBackPressed = { currentScreen = AppScreen.Home },
                        onNavigateToProfile = onNavigateToProfile,
                        status = status
                    )
                }

                AppScreen.LeagueDashboard -> {
                    // League screens render inside a Column with their own AppTopBar and fixed
                    // dark background.
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        AppTopBar(title = "League Racing", openDrawer = openDrawer, onNavigateToHome = { currentScreen = AppScreen.Home }, status = status, scanRateText = "", onNavigateToProfile = onNavigateToProfile)
                        LeagueDashboardScreen(service = leagueApiService, onNavigateToLeague = { id ->
                            currentLeagueId = id
                            currentScreen = AppScreen.LeagueDetail
                        }, onNavigateToAdmin = { currentScreen = AppScreen.LeagueAdmin })
                    }
                }

                AppScreen.LeagueDetail -> {
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        // On the league detail and admin screens, the top bar's home action
                        // returns to LeagueDashboard, not Home.
                        AppTopBar(title = "League Detail", openDrawer = openDrawer, onNavigateToHome = { currentScreen = AppScreen.LeagueDashboard }, status = status, scanRateText = "", onNavigateToProfile = onNavigateToProfile)
                        // If no league id has been chosen, only the top bar is shown.
                        currentLeagueId?.let { id ->
                            LeagueDetailScreen(leagueId = id, service = leagueApiService, onBack = { currentScreen = AppScreen.LeagueDashboard })
                        }
                    }
                }

                AppScreen.LeagueAdmin -> {
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        AppTopBar(title = "League Admin", openDrawer = openDrawer, onNavigateToHome = { currentScreen = AppScreen.LeagueDashboard }, status = status, scanRateText = "", onNavigateToProfile = onNavigateToProfile)
                        // This callback ignores any league id and always returns to
                        // LeagueDashboard.
                        LeagueAdminScreen(service = leagueApiService, onNavigateToLeague = { currentScreen = AppScreen.LeagueDashboard })
                    }
                }

                AppScreen.DefineTiers -> {
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        AppTopBar(title = "Define Tiers", openDrawer = openDrawer, onNavigateToHome = { currentScreen = AppScreen.Home }, status = status, scanRateText = "", onNavigateToProfile = onNavigateToProfile)
                        DefineTiersScreen(service = leagueApiService, onBack = { currentScreen = AppScreen.Home })
                    }
                }

                AppScreen.Standings -> {
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        AppTopBar(title = "League Standings", openDrawer = openDrawer, onNavigateToHome = { currentScreen = AppScreen.Home }, status = status, scanRateText = "", onNavigateToProfile = onNavigateToProfile)
                        StandingsScreen(service = leagueApiService, onBack = { currentScreen = AppScreen.Home })
                    }
                }

                AppScreen.LeagueDrivers -> {
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        AppTopBar(title = "Driver Roster", openDrawer = openDrawer, onNavigateToHome = { currentScreen = AppScreen.Home }, status = status, scanRateText = "", onNavigateToProfile = onNavigateToProfile)
                        DriversRosterScreen(service = leagueApiService, onBack = { currentScreen = AppScreen.Home })
                    }
                }

                AppScreen.CreateSeason -> {
                    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
                        AppTopBar(title = "Create a Season", openDrawer = openDrawer, onNavigateToHome = { currentScreen = AppScreen.Home }, status = status, scanRateText = "", onNavigateToProfile = onNavigateToProfile)
                        AutomatedStatsScreen(service = leagueApiService, onBack = { currentScreen = AppScreen.Home })
                    }
                }

            }
        }
    }
}
