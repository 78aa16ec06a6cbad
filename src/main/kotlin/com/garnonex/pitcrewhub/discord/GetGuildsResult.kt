/*
 * Outcome of fetching guilds: the guild list, an expired token, or another error.
 */
package com.garnonex.pitcrewhub.discord

sealed class GetGuildsResult {
    data class Success(val guilds: List<DiscordGuild>) : GetGuildsResult()
    data class TokenExpired(val message: String) : GetGuildsResult()
    data class Error(val message: String) : GetGuildsResult()
}
