package com.garnonex.pitcrewhub

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lambdas used by the app's composable content: profile navigation, telemetry listening,
// screen transitions and the gating of screens that need a Pro account.
//
// Members declared elsewhere in this object, used here:
//   private fun readScreen(currentScreen: MutableState<AppScreen>): AppScreen
//   fun setScreen(currentScreen: MutableState<AppScreen>, screen: AppScreen)
//   private fun setPreviousScreen(previousScreen: MutableState<AppScreen>, screen: AppScreen)
//   fun setStartSavedLapsInShareMode(state: MutableState<Boolean>, value: Boolean)
//   private fun isGlobalProUser(state: MutableState<Boolean>): Boolean
//   private fun isGlobalCheckingProStatus(state: MutableState<Boolean>): Boolean
//   private fun setShowGlobalProRequiredDialog(state: MutableState<Boolean>, value: Boolean)
object `ComposableSingletons$AppKt` {

    /**
     * Records the screen being left so the profile screen has a screen to return to.
     */
    private fun openUserProfile(
        currentScreen: MutableState<AppScreen>,
        previousScreen: MutableState<AppScreen>
    ) {
        // Must run before setScreen; reading afterwards would store UserProfile as its own
        // previous screen.
        setPreviousScreen(previousScreen, readScreen(currentScreen))
        setScreen(currentScreen, AppScreen.UserProfile)
    }

    private fun telemetryListeningEffect(
        shouldListen: Boolean,
        telemetryService: GT7TelemetryService,
        effectScope: DisposableEffectScope
    ): DisposableEffectResult {
        if (shouldListen) {
            telemetryService.startListening()
        } else {
            telemetryService.stopListening()
        }
        // Listening is also stopped on dispose, so an effect that started it never leaves it
        // running after it leaves composition or is restarted.
        return effectScope.onDispose {
            telemetryService.stopListening()
        }
    }

    private fun navigateWithProCheck(
        coroutineScope: CoroutineScope,
        globalIsCheckingProStatus: MutableState<Boolean>,
        globalIsProUser: MutableState<Boolean>,
        showGlobalProRequiredDialog: MutableState<Boolean>,
        sonyAuthService: SonyAuthService,
        currentScreen: MutableState<AppScreen>,
        target: AppScreen
    ) {
        // Same Pro screen list as navigateFromHome; a screen added to one list should also go into
        // the other.
        val requiresPro = target == AppScreen.ImportLap || target == AppScreen.ReferenceLap ||
            target == AppScreen.CreateSeason || target == AppScreen.DefineTiers || target == AppScreen.Standings ||
            target == AppScreen.LeagueDrivers || target == AppScreen.LeagueAdmin ||
            target == AppScreen.LeagueDashboard || target == AppScreen.LeagueDetail
        // Navigation is ignored while the Pro status is still being checked.
        if (!requiresPro || !isGlobalCheckingProStatus(globalIsCheckingProStatus)) {
            // Only a check that has finished can block; the dialog opens and the current screen
            // stays as it is.
            if (requiresPro && !isGlobalProUser(globalIsProUser)) {
                setShowGlobalProRequiredDialog(showGlobalProRequiredDialog, true)
            } else if (target != AppScreen.GtStats && target != AppScreen.DailyRaces && target != AppScreen.TimeTrials) {
                setScreen(currentScreen, target)
            } else {
                // These screens need a Sony session; without a token the login screen opens instead.
                coroutineScope.launch {
                    val accessToken = sonyAuthService.getAccessToken()
                    if (accessToken != null) {
                        setScreen(currentScreen, target)
                    } else {
                        setScreen(currentScreen, AppScreen.SonyLogin)
                    }
                }
            }
        }
    }

    private fun screenTransition(scope: AnimatedContentTransitionScope<AppScreen>): ContentTransform =
        fadeIn() togetherWith fadeOut()

    private fun onSonyLoginSuccess(
        fetchProStatus: () -> Unit,
        currentScreen: MutableState<AppScreen>
    ) {
        // Home is shown first and the Pro status is fetched after, so Pro checks started right
        // after login may still see the check running.
        setScreen(currentScreen, AppScreen.Home)
        fetchProStatus()
    }

    private fun navigateFromHome(
        coroutineScope: CoroutineScope,
        startSavedLapsInShareMode: MutableState<Boolean>,
        globalIsCheckingProStatus: MutableState<Boolean>,
        globalIsProUser: MutableState<Boolean>,
        showGlobalProRequiredDialog: MutableState<Boolean>,
        sonyAuthService: SonyAuthService,
        currentScreen: MutableState<AppScreen>,
        target: AppScreen,
        startShare: Boolean,
        isPro: Boolean
    ) {
        if (startShare) {
            // Set before the Pro check, so the flag stays true even when the navigation is then
            // blocked.
            setStartSavedLapsInShareMode(startSavedLapsInShareMode, true)
        }
        // Because && binds tighter than ||, SavedLaps needs Pro only when startShare is true.
        // isPro makes any target need Pro.
        val requiresPro = isPro || target == AppScreen.ImportLap || target == AppScreen.ReferenceLap ||
            target == AppScreen.CreateSeason || target == AppScreen.DefineTiers || target == AppScreen.Standings ||
            target == AppScreen.LeagueDrivers || target == AppScreen.LeagueAdmin ||
            target == AppScreen.LeagueDashboard || target == AppScreen.LeagueDetail ||
            target == AppScreen.SavedLaps && startShare
        // Pro-gated navigation requested while the status check is running is dropped, not queued.
        // Other targets still go through.
        if (!requiresPro || !isGlobalCheckingProStatus(globalIsCheckingProStatus)) {
            if (requiresPro && !isGlobalProUser(globalIsProUser)) {
                setShowGlobalProRequiredDialog(showGlobalProRequiredDialog, true)
            } else if (target != AppScreen.GtStats && target != AppScreen.DailyRaces && target != AppScreen.TimeTrials) {
                setScreen(currentScreen, target)
            } else {
                coroutineScope.launch {
                    val accessToken = sonyAuthService.getAccessToken()
                    if (accessToken != null) {
                        setScreen(currentScreen, target)
                    } else {
                        setScreen(currentScreen, AppScreen.SonyLogin)
                    }
                }
            }
        }
    }
}
