/*
 * Bundles the four Compose state holders that refreshGuilds updates, so a coroutine can start a
 * guild refresh with a bare invoke() call.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.runtime.MutableState

internal class RefreshGuildsAction(
    private val isLoadingGuilds: MutableState<Boolean>,
    private val guildsError: MutableState<String?>,
    private val isDiscordTokenExpired: MutableState<Boolean>,
    private val userGuilds: MutableState<List<DiscordGuild>>,
) {
    suspend operator fun invoke() {
        refreshGuilds(isLoadingGuilds, guildsError, isDiscordTokenExpired, userGuilds)
    }
}
