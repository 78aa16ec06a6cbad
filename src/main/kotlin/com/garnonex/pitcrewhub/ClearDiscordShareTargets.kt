/*
 * Removes the stored Discord share targets from a preferences edit.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearDiscordShareTargets(preferences: MutablePreferences) {
    preferences.remove(SettingsManager.DISCORD_SHARE_TARGETS_KEY)
}
