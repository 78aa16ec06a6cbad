package com.garnonex.pitcrewhub

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object ComposableSingletonsAppKt {
    /**
     * Content lambdas live in fields, so every recomposition passes the same instance to the
     * button.
     */
    private var lambda_32644447: @Composable RowScope.() -> Unit = {
        lambda_32644447_lambda_0(this)
    }
    private var lambda_1903277411: @Composable RowScope.() -> Unit = {
        lambda_1903277411_lambda_0(this)
    }
    private var lambda_1233346132: @Composable RowScope.() -> Unit = {
        lambda_1233346132_lambda_0(this)
    }

    // Pro-required dialog button: closes the dialog and opens the user profile screen.
    @Composable
    private fun lambda_1490660728_lambda_0_79_5_3(
        showGlobalProRequiredDialogDelegate: MutableState<Boolean>,
        currentScreenDelegate: MutableState<AppScreen>,
    ) {
        val modifier: Modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
        // With no keys, this handler is created once and keeps the delegates passed on first
        // composition.
        val it: () -> Unit = remember {
            {
                lambda_1490660728_lambda_0_76(showGlobalProRequiredDialogDelegate, false)
                lambda_1490660728_lambda_0_2(currentScreenDelegate, AppScreen.UserProfile)
            }
        }
        TextButton(
            it,
            modifier,
            content = lambda_32644447,
        )
    }

    // Pro-required dialog button: only closes the dialog.
    @Composable
    private fun lambda_1490660728_lambda_0_79_5_4(
        showGlobalProRequiredDialogDelegate: MutableState<Boolean>,
    ) {
        val modifier: Modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
        val it: () -> Unit = remember {
            {
                lambda_1490660728_lambda_0_76(showGlobalProRequiredDialogDelegate, false)
            }
        }
        TextButton(
            it,
            modifier,
            content = lambda_1903277411,
        )
    }

    // Discord voice reconnect button; disabled while a reconnect is running.
    @Composable
    private fun lambda_1490660728_lambda_0_79_5_6(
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
        val enabled = !lambda_1490660728_lambda_0_61(isReconnectingVoiceDelegate)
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
                    reconnectVoiceBlock(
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
            lambda_1490660728_lambda_0_79_5_6_1(isReconnectingVoiceDelegate, this)
        }
    }

    // Discord voice reconnect dialog button: closes the dialog.
    @Composable
    private fun lambda_1490660728_lambda_0_79_5_7(
        showDiscordVoiceReconnectDialogDelegate: MutableState<Boolean>,
    ) {
        val it: () -> Unit = remember {
            {
                lambda_1490660728_lambda_0_59(showDiscordVoiceReconnectDialogDelegate, false)
            }
        }
        // On pointer devices, shows a hand cursor while hovering the button.
        val modifier: Modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
        TextButton(
            it,
            modifier,
            content = lambda_1233346132,
        )
    }
}
