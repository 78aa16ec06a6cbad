/*
 * Records a use of a Discord share channel in a JSON list kept in preferences, bumping the count
 * of a known channel or adding a new one. Entries are keyed by channelId, then reordered by
 * recency and use count and trimmed before being written back.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun recordDiscordShareTarget(
    preferences: MutablePreferences,
    guildId: String,
    guildName: String,
    channelName: String,
    channelId: String
) {
    val raw = preferences[SettingsManager.DISCORD_SHARE_TARGETS_KEY]
    // Missing or undecodable JSON is treated as an empty list.
    val current = raw?.let {
        try {
            Json.decodeFromString<List<DiscordShareTarget>>(it).toMutableList()
        } catch (e: Exception) {
            mutableListOf()
        }
    } ?: mutableListOf()

    // The touched entry gets this timestamp, so it sorts first; ties in lastUsed go to the higher
    // useCount.
    val now = getCurrentTimeMillis()
    val index = current.indexOfFirst { it.channelId == channelId }
    if (index >= 0) {
        val existing = current[index]
        // Blank values keep what was stored before.
        current[index] = existing.copy(
            guildId = guildId.ifBlank { existing.guildId },
            guildName = guildName.ifBlank { existing.guildName },
            channelName = channelName.ifBlank { existing.channelName },
            useCount = existing.useCount + 1,
            lastUsed = now
        )
    } else {
        // Blank names are stored as given here; a later update with non-blank values fills them.
        current.add(
            DiscordShareTarget(
                guildId = guildId,
                guildName = guildName,
                channelId = channelId,
                channelName = channelName,
                useCount = 1,
                lastUsed = now
            )
        )
    }

    // Most recently used first, capped at 20 entries.
    val updated = current
        .sortedWith(compareByDescending<DiscordShareTarget> { it.lastUsed }.thenByDescending { it.useCount })
        .take(20)
    preferences[SettingsManager.DISCORD_SHARE_TARGETS_KEY] = Json.encodeToString(updated)
}
