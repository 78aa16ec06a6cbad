/*
 * Suspends while refreshGuilds runs with the caller's loading, error, token-expiry and guild-list
 * states, passed in the same order, unchanged.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.runtime.MutableState

/** Reloads the guild list. */
suspend fun refreshGuildsTask(
    isLoadingGuilds: MutableState<Boolean>,
    guildsError: MutableState<String?>,
    isDiscordTokenExpired: MutableState<Boolean>,
    userGuilds: MutableState<List<DiscordGuild>>
) {
    refreshGuilds(isLoadingGuilds, guildsError, isDiscordTokenExpired, userGuilds)
}
