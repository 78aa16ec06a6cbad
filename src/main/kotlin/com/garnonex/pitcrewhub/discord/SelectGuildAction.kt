/*
 * Action that makes its guild the selected one and clears any selected share target, writing both
 * values to Compose state.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.DiscordShareTarget

private class SelectGuildAction(
    private val guild: DiscordGuild,
    private val selectedGuild: MutableState<DiscordGuild>,
    private val selectedTarget: MutableState<DiscordShareTarget?>
) : () -> Unit {
    override fun invoke() {
        selectedGuild.value = guild
        // Composables that read either state are recomposed with the new guild and no target.
        selectedTarget.value = null
    }
}
