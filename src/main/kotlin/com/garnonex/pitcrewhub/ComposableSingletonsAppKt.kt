package com.garnonex.pitcrewhub

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import fendedex.composeapp.generated.resources.Res
import fendedex.composeapp.generated.resources.Discord_Symbol_Blurple
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.gtstats.CrowdsourcedSyncWorker
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.data.SavedLapEntity
import androidx.compose.runtime.State
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import com.garnonex.pitcrewhub.broadcast.BroadcastSessionDialog
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import com.garnonex.pitcrewhub.navigation.AppNavigationLayout
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import com.garnonex.pitcrewhub.discord.DiscordVoiceApiClient
import kotlinx.coroutines.delay

/**
 * Each lambda is held in a val, so the same instance is reused on every recomposition rather than
 * rebuilt.
 */
  private val okButtonText: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  private val authenticationErrorTitle: @Composable () -> Unit = {
    Text("Authentication Error")
  }

  /**
   * RowScope receiver lets this fill a row-based content slot.
   */
  private val linkPatreonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Link Patreon",
      color = Color(0xFF38BDF8),
      fontWeight = FontWeight.Bold
    )
  }

  private val proRequiredNotNowText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Not Now",
      color = Color.Gray
    )
  }

  private val proRequiredTitle: @Composable () -> Unit = {
    Text(
      text = "PRO Subscription Required",
      color = Color(0xFFF59E0B),
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * The double newline leaves a blank line between the two paragraphs of the message.
   */
  private val proRequiredMessage: @Composable () -> Unit = {
    Text("This feature requires an active Patreon subscription (Pit Crew Plus or Pit Crew Pro).\n\nIf you are already a supporter, please link your Patreon account in your User Profile.")
  }

  private val voiceReconnectNotNowText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Not Now",
      color = Color.Gray
    )
  }

  // Discord logo followed by the reconnect prompt
  private val voiceReconnectTitle: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Tint is Unspecified so the logo keeps its own colours rather than taking the default
      // content-colour tint Icon applies.
      Icon(
        painter = painterResource(Res.drawable.Discord_Symbol_Blurple),
        contentDescription = "Discord Logo",
        modifier = Modifier.size(24.dp),
        tint = Color.Unspecified
      )
      // 10dp gap keeps the 24dp logo off the text.
      Spacer(Modifier.width(10.dp))
      Text(
        text = "Reconnect Discord Voice?",
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
      )
    }
  }

  internal val appContent: @Composable () -> Unit = {
    AppContent()
  }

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

    /**
     * Records the screen being left so the profile screen has a screen to return to.
     */
    private fun openUserProfile(
        currentScreen: MutableState<AppScreen>,
        previousScreen: MutableState<AppScreen>
    ) {
        // Must run before setScreen; reading afterwards would store UserProfile as its own
        // previous screen.
        writePreviousScreen(previousScreen, readCurrentScreen(currentScreen))
        writeCurrentScreen(currentScreen, AppScreen.UserProfile)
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
        if (!requiresPro || !getGlobalIsCheckingProStatus(globalIsCheckingProStatus)) {
            // Only a check that has finished can block; the dialog opens and the current screen
            // stays as it is.
            if (requiresPro && !getGlobalIsProUser(globalIsProUser)) {
                setShowGlobalProRequiredDialog(showGlobalProRequiredDialog, true)
            } else if (target != AppScreen.GtStats && target != AppScreen.DailyRaces && target != AppScreen.TimeTrials) {
                writeCurrentScreen(currentScreen, target)
            } else {
                // These screens need a Sony session; without a token the login screen opens instead.
                coroutineScope.launch {
                    val accessToken = sonyAuthService.getAccessToken()
                    if (accessToken != null) {
                        writeCurrentScreen(currentScreen, target)
                    } else {
                        writeCurrentScreen(currentScreen, AppScreen.SonyLogin)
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
        writeCurrentScreen(currentScreen, AppScreen.Home)
        fetchProStatus()
    }

    internal fun navigateFromHome(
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
        if (!requiresPro || !getGlobalIsCheckingProStatus(globalIsCheckingProStatus)) {
            if (requiresPro && !getGlobalIsProUser(globalIsProUser)) {
                setShowGlobalProRequiredDialog(showGlobalProRequiredDialog, true)
            } else if (target != AppScreen.GtStats && target != AppScreen.DailyRaces && target != AppScreen.TimeTrials) {
                writeCurrentScreen(currentScreen, target)
            } else {
                coroutineScope.launch {
                    val accessToken = sonyAuthService.getAccessToken()
                    if (accessToken != null) {
                        writeCurrentScreen(currentScreen, target)
                    } else {
                        writeCurrentScreen(currentScreen, AppScreen.SonyLogin)
                    }
                }
            }
        }
    }

/**
 * Lambda bodies lifted out of the `App()` composable so that their instances
 * can be shared across recompositions.
 */

    /**
     * Kept as a singleton `val` so the same composable lambda instance is
     * reused on every recomposition.
     */
    val gotItButtonContent: @Composable (RowScope.() -> Unit) = { gotItButtonText() }

    @Composable
    private fun sonyAuthErrorButton(sonyAuthError: MutableState<String?>) {
        // remember keeps one onClick instance across recompositions; clicking resets the error to
        // null.
        TextButton(
            onClick = remember { { setSonyAuthError(sonyAuthError, null) } },
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
            content = gotItButtonContent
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
        if (!getGlobalIsProUser(globalIsProUser)) {
            setShowGlobalProRequiredDialog(showGlobalProRequiredDialog, true)
            return
        }
        setComparisonFriendId(comparisonFriendId, onCompareFriendArg)
        writeCurrentScreen(currentScreen, AppScreen.StatsComparison)
    }

    private fun onBack(
        previousScreen: MutableState<AppScreen>,
        currentScreen: MutableState<AppScreen>
    ) {
        // With no previous screen recorded, back navigation falls back to Home.
        writeCurrentScreen(currentScreen, readPreviousScreen(previousScreen) ?: AppScreen.Home)
    }

    private fun onReplayLap(
        lapToReplay: MutableState<SavedLapEntity?>,
        currentScreen: MutableState<AppScreen>,
        selectedLap: SavedLapEntity
    ) {
        // The lap is stored before switching screens so TelemetryReplay has it on its first
        // composition.
        writeLapToReplay(lapToReplay, selectedLap)
        writeCurrentScreen(currentScreen, AppScreen.TelemetryReplay)
    }

    private fun onCompareLaps(
        compareLap1: MutableState<SavedLapEntity?>,
        compareLap2: MutableState<SavedLapEntity?>,
        currentScreen: MutableState<AppScreen>,
        lap1: SavedLapEntity,
        lap2: SavedLapEntity
    ) {
        // Both laps are stored before the screen switch so CompareLap opens with both set.
        writeCompareLap1(compareLap1, lap1)
        writeCompareLap2(compareLap2, lap2)
        writeCurrentScreen(currentScreen, AppScreen.CompareLap)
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
        writeCurrentLeagueId(currentLeagueId, leagueId)
        writeCurrentScreen(currentScreen, AppScreen.LeagueDetail)
    }

    @Composable
    private fun RowScope.reconnectingContent(isReconnectingVoice: MutableState<Boolean>) {
        // While reconnecting, a 16dp white spinner takes the place of the label.
        if (getIsReconnectingVoice(isReconnectingVoice)) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White
            )
        } else {
            Text("Reconnect", color = Color.White)
        }
    }

// State accessor and mutator helpers used by the app's composable lambdas,
// covering saved laps, comparison, telemetry, Sony sign-in, drivers, Discord voice and Pro status.

    // ── Saved laps / comparison ────────────────────────────────
    internal fun setStartSavedLapsInShareMode(startSavedLapsInShareMode: MutableState<Boolean>, value: Boolean) { startSavedLapsInShareMode.value = value }

    private fun getComparisonFriendId(comparisonFriendId: MutableState<String?>): String? { return comparisonFriendId.value }
    /**
     * Assigning .value notifies every composable that read this state, so calling this during
     * composition triggers another recomposition.
     */
    private fun setComparisonFriendId(comparisonFriendId: MutableState<String?>, value: String?) { comparisonFriendId.value = value }

    // ── Telemetry, Sony sign-in and drivers ────────────────────
    private fun getPlaystationIp(playstationIp: State<String>): String { return playstationIp.value }
    /**
     * This takes a read-only State, so this object can only read the status and has no setter for
     * it. Reading .value during composition makes the calling composable recompose when the status
     * changes.
     */
    private fun getStatus(status: State<TelemetryStatus>): TelemetryStatus { return status.value }
    private fun getHasAutoNavigated(hasAutoNavigated: MutableState<Boolean>): Boolean { return hasAutoNavigated.value }
    private fun setHasAutoNavigated(hasAutoNavigated: MutableState<Boolean>, value: Boolean) { hasAutoNavigated.value = value }
    private fun getIsSonyAuthenticating(isSonyAuthenticating: MutableState<Boolean>): Boolean { return isSonyAuthenticating.value }
    private fun setIsSonyAuthenticating(isSonyAuthenticating: MutableState<Boolean>, value: Boolean) { isSonyAuthenticating.value = value }
    private fun getSonyAuthError(sonyAuthError: MutableState<String?>): String? { return sonyAuthError.value }
    private fun setSonyAuthError(sonyAuthError: MutableState<String?>, value: String?) { sonyAuthError.value = value }
    private fun getSavedDrivers(savedDrivers: MutableState<List<PlayerProfileEntity>>): List<PlayerProfileEntity> { return savedDrivers.value }
    /**
     * The state holds one list reference. Readers are notified when that reference is replaced
     * through this setter.
     */
    internal fun setSavedDrivers(savedDrivers: MutableState<List<PlayerProfileEntity>>, value: List<PlayerProfileEntity>) { savedDrivers.value = value }
    private fun getActiveDriverId(activeDriverId: MutableState<String>): String { return activeDriverId.value }
    internal fun setActiveDriverId(activeDriverId: MutableState<String>, value: String) { activeDriverId.value = value }
    // ── Discord voice ──────────────────────────────────────────
    private fun getDiscordVoiceChannelId(discordVoiceChannelId: State<String>): String { return discordVoiceChannelId.value }
    private fun getDiscordVoiceAutoReconnect(discordVoiceAutoReconnect: State<Boolean>): Boolean { return discordVoiceAutoReconnect.value }
    /**
     * The last guild and channel values come in as read-only State, so they are only exposed as
     * getters. The caller that owns the underlying holder must write them.
     */
    internal fun getDiscordVoiceLastGuildId(discordVoiceLastGuildId: State<String?>): String? { return discordVoiceLastGuildId.value }
    internal fun getDiscordVoiceLastGuildName(discordVoiceLastGuildName: State<String?>): String? { return discordVoiceLastGuildName.value }
    internal fun getDiscordVoiceLastChannelId(discordVoiceLastChannelId: State<String?>): String? { return discordVoiceLastChannelId.value }
    internal fun getDiscordVoiceLastChannelName(discordVoiceLastChannelName: State<String?>): String? { return discordVoiceLastChannelName.value }
    private fun getShowDiscordVoiceReconnectDialog(showDiscordVoiceReconnectDialog: MutableState<Boolean>): Boolean { return showDiscordVoiceReconnectDialog.value }
    /**
     * This setter and the matching getter are separate, so a caller can clear the flag from a
     * dialog callback without holding the MutableState itself.
     */
    internal fun setShowDiscordVoiceReconnectDialog(showDiscordVoiceReconnectDialog: MutableState<Boolean>, value: Boolean) { showDiscordVoiceReconnectDialog.value = value }
    private fun getIsReconnectingVoice(isReconnectingVoice: MutableState<Boolean>): Boolean { return isReconnectingVoice.value }
    internal fun setIsReconnectingVoice(isReconnectingVoice: MutableState<Boolean>, value: Boolean) { isReconnectingVoice.value = value }
    private fun getHasPromptedVoiceReconnect(hasPromptedVoiceReconnect: MutableState<Boolean>): Boolean { return hasPromptedVoiceReconnect.value }
    private fun setHasPromptedVoiceReconnect(hasPromptedVoiceReconnect: MutableState<Boolean>, value: Boolean) { hasPromptedVoiceReconnect.value = value }
    // ── Pro status / dialog ────────────────────────────────────
    private fun getGlobalIsProUser(globalIsProUser: MutableState<Boolean>): Boolean { return globalIsProUser.value }
    /**
     * Unlike its getter, this setter is internal, so code elsewhere in the module can update the
     * status but only this object reads it.
     */
    internal fun setGlobalIsProUser(globalIsProUser: MutableState<Boolean>, value: Boolean) { globalIsProUser.value = value }
    private fun getGlobalIsCheckingProStatus(globalIsCheckingProStatus: MutableState<Boolean>): Boolean { return globalIsCheckingProStatus.value }
    internal fun setGlobalIsCheckingProStatus(globalIsCheckingProStatus: MutableState<Boolean>, value: Boolean) { globalIsCheckingProStatus.value = value }
    private fun getShowGlobalProRequiredDialog(showGlobalProRequiredDialog: MutableState<Boolean>): Boolean { return showGlobalProRequiredDialog.value }
    private fun setShowGlobalProRequiredDialog(showGlobalProRequiredDialog: MutableState<Boolean>, value: Boolean) { showGlobalProRequiredDialog.value = value }

// Prompt that asks the user to reconnect crew chief audio routing and shows
// the last Discord voice server and channel names.

    /**
     * Takes State holders rather than plain strings and reads .value only while composing, so a
     * changed name recomposes this prompt.
     */
    @Composable
    private fun DiscordVoiceReconnectPrompt(
        discordVoiceLastGuildName: State<String?>,
        discordVoiceLastChannelName: State<String?>,
    ) {
        Column {
            Text(
                "Would you like to reconnect your crew chief audio routing to your previous Discord voice channel?",
                color = Color.LightGray,
                fontSize = 14.sp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Clip comes before background so the fill follows the 8dp rounded corners. The border
            // reuses the same shape so the two line up, and padding comes last so the text sits
            // inside the border.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            Color(
                                0xFF0F1E36,
                            ),
                        )
                        .border(
                            1.dp,
                            Color(
                                0xFF3B82F6,
                            ),
                            RoundedCornerShape(8.dp),
                        )
                        .padding(12.dp),
            ) {
                // A null server name shows "Unknown" rather than the text "null".
                Text(
                    "Server: ${discordVoiceLastGuildName.value ?: "Unknown"}",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(2.dp))
                // Uses the same null fallback as the server line.
                Text(
                    "Channel: ${discordVoiceLastChannelName.value ?: "Unknown"}",
                    color = Color(
                        0xFF38BDF8,
                    ),
                    fontSize = 13.sp,
                )
            }
        }
    }

    /**
     * Content lambdas live in fields, so every recomposition passes the same instance to the
     * button.
     */
    private var linkPatreonButtonContent: @Composable RowScope.() -> Unit = linkPatreonText
    private var proRequiredNotNowButtonContent: @Composable RowScope.() -> Unit = proRequiredNotNowText
    private var voiceReconnectNotNowButtonContent: @Composable RowScope.() -> Unit = voiceReconnectNotNowText

    // Pro-required dialog button: closes the dialog and opens the user profile screen.
    @Composable
    private fun proRequiredLinkPatreonButton(
        showGlobalProRequiredDialogDelegate: MutableState<Boolean>,
        currentScreenDelegate: MutableState<AppScreen>,
    ) {
        val modifier: Modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
        // With no keys, this handler is created once and keeps the delegates passed on first
        // composition.
        val it: () -> Unit = remember {
            {
                setShowGlobalProRequiredDialog(showGlobalProRequiredDialogDelegate, false)
                writeCurrentScreen(currentScreenDelegate, AppScreen.UserProfile)
            }
        }
        TextButton(
            it,
            modifier,
            content = linkPatreonButtonContent,
        )
    }

    // Pro-required dialog button: only closes the dialog.
    @Composable
    private fun proRequiredNotNowButton(
        showGlobalProRequiredDialogDelegate: MutableState<Boolean>,
    ) {
        val modifier: Modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
        val it: () -> Unit = remember {
            {
                setShowGlobalProRequiredDialog(showGlobalProRequiredDialogDelegate, false)
            }
        }
        TextButton(
            it,
            modifier,
            content = proRequiredNotNowButtonContent,
        )
    }

    // Discord voice reconnect button; disabled while a reconnect is running.
    @Composable
    private fun voiceReconnectButton(
        coroutineScope: CoroutineScope,
        discordVoiceLastGuildIdDelegate: State<String?>,
        discordVoiceLastChannelIdDelegate: State<String?>,
        discordVoiceLastGuildNameDelegate: State<String?>,
        discordVoiceLastChannelNameDelegate: State<String?>,
        isReconnectingVoiceDelegate: MutableState<Boolean>,
        showDiscordVoiceReconnectDialogDelegate: MutableState<Boolean>,
    ) {
        // Disabling the button while a reconnect runs stops a second reconnect from being launched
        // on top of it.
        val enabled = !getIsReconnectingVoice(isReconnectingVoiceDelegate)
        // Only the container color is overridden; other button colors keep their defaults.
        val colors = ButtonDefaults.buttonColors(
            Color(4283983346u.toLong()),
        )
        val modifier: Modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
        // The click handler is rebuilt only when the scope or one of the four last-guild/channel
        // states changes; otherwise the same instance is reused across recompositions.
        val it: () -> Unit = remember(
            coroutineScope,
            discordVoiceLastGuildIdDelegate,
            discordVoiceLastChannelIdDelegate,
            discordVoiceLastGuildNameDelegate,
            discordVoiceLastChannelNameDelegate,
        ) {
            {
                // Reconnecting runs in a coroutine so the click returns at once; it is cancelled
                // along with the passed scope.
                coroutineScope.launch {
                    reconnectDiscordVoice(
                        discordVoiceLastGuildIdDelegate,
                        discordVoiceLastChannelIdDelegate,
                        discordVoiceLastGuildNameDelegate,
                        discordVoiceLastChannelNameDelegate,
                        isReconnectingVoiceDelegate,
                        showDiscordVoiceReconnectDialogDelegate,
                    )
                }
            }
        }
        Button(
            it,
            modifier,
            enabled,
            colors = colors,
        ) {
            // The label reads the reconnecting flag, so it recomposes when that flag changes.
            reconnectingContent(isReconnectingVoiceDelegate)
        }
    }

    // Discord voice reconnect dialog button: closes the dialog.
    @Composable
    private fun voiceReconnectNotNowButton(
        showDiscordVoiceReconnectDialogDelegate: MutableState<Boolean>,
    ) {
        val it: () -> Unit = remember {
            {
                setShowDiscordVoiceReconnectDialog(showDiscordVoiceReconnectDialogDelegate, false)
            }
        }
        // On pointer devices, shows a hand cursor while hovering the button.
        val modifier: Modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
        TextButton(
            it,
            modifier,
            content = voiceReconnectNotNowButtonContent,
        )
    }

// Drawer content: the animated current screen plus the global Pro and Discord voice dialogs.
@Composable
private fun AppScreenContent(
    currentScreen: MutableState<AppScreen>,
    fetchProStatus: () -> Unit,
    telemetryService: GT7TelemetryService,
    coroutineScope: CoroutineScope,
    sonyAuthService: SonyAuthService,
    onNavigateToProfile: () -> Unit,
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
        transitionSpec = { screenTransition(this) }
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
            startSavedLapsInShareMode = startSavedLapsInShareMode,
            globalIsCheckingProStatus = globalIsCheckingProStatus,
            globalIsProUser = globalIsProUser,
            showGlobalProRequiredDialog = showGlobalProRequiredDialog,
            driverService = driverService,
            reloadDrivers = reloadDrivers,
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
    if (getShowGlobalProRequiredDialog(showGlobalProRequiredDialog)) {
        // remember has no keys, so the cached lambda keeps the state object passed on first show.
        // This relies on the caller passing the same MutableState instance on every recomposition.
        // Leaving this branch drops the cached lambda, and it is built again the next time the
        // dialog shows.
        val dismiss = remember { { setShowGlobalProRequiredDialog(showGlobalProRequiredDialog, false) } }
        // A back press or an outside tap only clears the flag. Navigation is left to the confirm
        // button, which also receives currentScreen.
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                proRequiredLinkPatreonButton(showGlobalProRequiredDialog, currentScreen)
            },
            dismissButton = {
                proRequiredNotNowButton(showGlobalProRequiredDialog)
            },
            title = {
                proRequiredTitle()
            },
            text = {
                proRequiredMessage()
            },
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color(0xFFF59E0B),
            textContentColor = Color.White
        )
    }

    // Discord voice channel reconnect confirmation dialog
    if (getShowDiscordVoiceReconnectDialog(showDiscordVoiceReconnectDialog) && !getDiscordVoiceLastGuildId(discordVoiceLastGuildId).isNullOrBlank() && !getDiscordVoiceLastChannelId(discordVoiceLastChannelId).isNullOrBlank()) {
        // The dialog shows only when the flag is set and both the last guild id and the last
        // channel id are non-blank. A set flag with a blank id shows nothing and is not cleared.
        // Dismissing clears only the flag, so the stored ids stay for the next prompt.
        val dismissVr = remember { { setShowDiscordVoiceReconnectDialog(showDiscordVoiceReconnectDialog, false) } }
        AlertDialog(
            onDismissRequest = dismissVr,
            confirmButton = {
                voiceReconnectButton(coroutineScope, discordVoiceLastGuildId, discordVoiceLastChannelId, discordVoiceLastGuildName, discordVoiceLastChannelName, isReconnectingVoice, showDiscordVoiceReconnectDialog)
            },
            dismissButton = {
                voiceReconnectNotNowButton(showDiscordVoiceReconnectDialog)
            },
            title = {
                voiceReconnectTitle()
            },
            text = {
                DiscordVoiceReconnectPrompt(discordVoiceLastGuildName, discordVoiceLastChannelName)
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

/**
 * Hosts the root composable; every piece of app state is passed in as a State holder, so this
 * object keeps no state of its own.
 */
    /**
     * Takes MutableState holders rather than values so that nested screens can write navigation
     * and session changes back to the caller.
     */
    @Composable
    internal fun AppContentBody(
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
        startSavedLapsInShareModeState: MutableState<Boolean>,
        driverService: DriverManagementService,
        reloadDrivers: () -> Unit,
        savedDriversState: MutableState<List<PlayerProfileEntity>>,
        activeDriverIdState: MutableState<String?>,
        isSonyAuthenticatingState: MutableState<Boolean>,
        sonyAuthErrorState: MutableState<String?>,
        comparisonFriendIdState: MutableState<String?>,
        previousScreenState: MutableState<AppScreen>,
        startSavedLapsInCompareModeState: MutableState<Boolean>,
        lapToReplayState: MutableState<SavedLapEntity?>,
        compareLap1State: MutableState<SavedLapEntity?>,
        compareLap2State: MutableState<SavedLapEntity?>,
        leagueApiService: LeagueApiService,
        currentLeagueIdState: MutableState<Long?>,
        showDiscordVoiceReconnectDialogState: MutableState<Boolean>,
        discordVoiceLastGuildIdState: State<String?>,
        discordVoiceLastChannelIdState: State<String?>,
        discordVoiceLastGuildNameState: State<String?>,
        discordVoiceLastChannelNameState: State<String?>,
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
                        validateStoredSession(token, fetchProStatus, currentScreenState)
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
            // Listening is also stopped on dispose, so a replaced service or a left composition
            // never keeps its socket open.
            onDispose { telemetryService.stopListening() }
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

        // The drawer's Live Broadcast entry opens the broadcast dialog over the current screen.
        val showBroadcastDialogState = remember { mutableStateOf(false) }
        if (showBroadcastDialogState.value) {
            BroadcastSessionDialog(telemetryService) { showBroadcastDialogState.value = false }
        }

        AppNavigationLayout(
            currentScreenState.value,
            { screen ->
                navigateWithProCheck(coroutineScope, globalIsCheckingProStatusState, globalIsProUserState, showGlobalProRequiredDialogState, sonyAuthService, currentScreenState, screen)
            },
            {
                // The screen switches to Auth only after logout has returned.
                coroutineScope.launch {
                    logoutSony(sonyAuthService, currentScreenState)
                }
            },
            // Patreon is linked on the profile screen; Share Lap opens the saved laps in share mode.
            onTriggerPatreon = onNavigateToProfile,
            onTriggerShareLap = {
                navigateFromHome(coroutineScope, startSavedLapsInShareModeState, globalIsCheckingProStatusState, globalIsProUserState, showGlobalProRequiredDialogState, sonyAuthService, currentScreenState, AppScreen.SavedLaps, true, false)
            },
            onTriggerBroadcast = { showBroadcastDialogState.value = true },
            telemetryStatus = statusState.value
        ) { navigationAction ->
            AppScreenContent(
                currentScreenState,
                fetchProStatus,
                telemetryService,
                coroutineScope,
                sonyAuthService,
                onNavigateToProfile,
                startSavedLapsInShareModeState,
                globalIsCheckingProStatusState,
                globalIsProUserState,
                showGlobalProRequiredDialogState,
                driverService,
                reloadDrivers,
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

    @Composable
    internal fun AppContent() {
        KeepScreenOn(true)
        BindSystemBarsVisibility(false)
        
        // Every launch starts on CheckingSession before any other screen is shown.
        val currentScreenState = remember { mutableStateOf(AppScreen.CheckingSession) }
        val currentLeagueIdState = remember { mutableStateOf<Long?>(null) }
        val leagueApiService = remember { com.garnonex.pitcrewhub.league.service.LeagueApiService() }
        val previousScreenState = remember { mutableStateOf(AppScreen.Home) }
        
        // Replay states
        val lapToReplayState = remember { mutableStateOf<SavedLapEntity?>(null) }
        val compareLap1State = remember { mutableStateOf<SavedLapEntity?>(null) }
        val compareLap2State = remember { mutableStateOf<SavedLapEntity?>(null) }
        val startSavedLapsInCompareModeState = remember { mutableStateOf(false) }
        val startSavedLapsInShareModeState = remember { mutableStateOf(false) }
        val comparisonFriendIdState = remember { mutableStateOf<String?>(null) }
        
        val onNavigateToProfile = remember { { openUserProfile(currentScreenState, previousScreenState) } }
        
        // PlayStation IP
        val playstationIpState = SettingsManager.playstationIpFlow.collectAsState("255.255.255.255")
        val playstationIp = playstationIpState.value ?: "255.255.255.255"
        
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
        val savedDriversState = remember { mutableStateOf<List<PlayerProfileEntity>>(emptyList()) }
        val activeDriverIdState = remember { mutableStateOf<String?>(null) }
        // Remembered so callers get a stable lambda. The reload runs in the composition scope and
        // is cancelled when AppContent leaves composition.
        val reloadDrivers = remember(coroutineScope, driverService) {
            {
                coroutineScope.launch {
                    com.garnonex.pitcrewhub.reloadDrivers(driverService, savedDriversState, activeDriverIdState)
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
        val currentUsernameState = remember { mutableStateOf<String?>(null) }
        val isServerTesterState = remember { mutableStateOf(false) }
        
        val fetchProStatus = remember(coroutineScope) {
            {
                coroutineScope.launch {
                    fetchProStatus(currentUsernameState, isServerTesterState, globalIsCheckingProStatusState, globalIsProUserState)
                }
                // Returning Unit keeps the lambda a () -> Unit rather than yielding the Job.
                Unit
            }
        }

        // The remembered lambda keeps the same identity across recompositions, so readers of
        // LocalNavigateToHome aren't recomposed just for a new instance.
        val testGroupActive by SettingsManager.testGroupActiveFlow.collectAsState(false)
        val devModeUnlocked by SettingsManager.devModeUnlockedFlow.collectAsState()
        CompositionLocalProvider(
            LocalNavigateToHome provides remember { { currentScreenState.value = AppScreen.Home } },
            LocalIsInTestGroup provides (isServerTesterState.value || testGroupActive || devModeUnlocked)
        ) {
            AppContentBody(
                coroutineScope, fetchProStatus, telemetryService, statusState, sonyAuthService,
                currentScreenState, hasAutoNavigatedState, globalIsCheckingProStatusState,
                globalIsProUserState, showGlobalProRequiredDialogState, onNavigateToProfile,
                startSavedLapsInShareModeState, driverService, reloadDrivers, savedDriversState,
                activeDriverIdState, isSonyAuthenticatingState, sonyAuthErrorState,
                comparisonFriendIdState, previousScreenState, startSavedLapsInCompareModeState,
                lapToReplayState, compareLap1State, compareLap2State, leagueApiService,
                currentLeagueIdState, showDiscordVoiceReconnectDialogState, discordVoiceLastGuildIdState,
                discordVoiceLastChannelIdState, discordVoiceLastGuildNameState,
                discordVoiceLastChannelNameState, isReconnectingVoiceState
            )
        }
    }

// Text of the Sony sign-in error dialog's button.
@Composable
private fun gotItButtonText() {
    Text("Got it")
}
