/*
 * Forwards all four guild-list states unchanged to refreshGuilds, so a retry runs the same load as
 * refreshGuildsTask, with nothing added.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.runtime.MutableState

/** Reloads the guild list again. */
suspend fun refreshGuildsRetryTask(
    isLoadingGuilds: MutableState<Boolean>,
    guildsError: MutableState<String?>,
    isDiscordTokenExpired: MutableState<Boolean>,
    userGuilds: MutableState<List<DiscordGuild>>
) {
    refreshGuilds(isLoadingGuilds, guildsError, isDiscordTokenExpired, userGuilds)
}
