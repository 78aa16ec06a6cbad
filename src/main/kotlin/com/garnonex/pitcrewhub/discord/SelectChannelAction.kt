/*
 * Action that makes its channel the selected one and clears any selected share target, writing
 * both values to Compose state.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.DiscordShareTarget

private class SelectChannelAction(
    private val channel: DiscordChannel,
    private val selectedChannel: MutableState<DiscordChannel>,
    private val selectedTarget: MutableState<DiscordShareTarget?>
) : () -> Unit {
    override fun invoke() {
        selectedChannel.value = channel
        // Composables that read either state are recomposed with the new channel and no target.
        selectedTarget.value = null
    }
}
