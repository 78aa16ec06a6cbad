/*
 * Feature flags are kept as booleans in the shared settings store, one key per flag, and a missing
 * key reads as the flag's default. observe and isEnabled read that key as a flow or as a blocking
 * snapshot, while setEnabledAsync writes it in the background.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Unreleased features that the settings screen can switch on. Every flag starts disabled.
 */
enum class FeatureFlag(
    val title: String,
    val description: String,
    val targetVersion: String,
    val defaultEnabled: Boolean = false
) {
    LIVE_BROADCAST(
        "Live Broadcast",
        "Host or join a multi-car live telemetry session with real-time broadcast and OBS overlays.",
        "v4.0.0"
    )
}

/**
 * Each flag is kept in the settings store under feature_flag_<name>.
 */
object FeatureFlags {
    /**
     * LIVE_BROADCAST maps to feature_flag_live_broadcast, so renaming an entry leaves its saved
     * value under the old key.
     */
    private fun key(flag: FeatureFlag) = booleanPreferencesKey("feature_flag_${flag.name.lowercase()}")

    fun observe(flag: FeatureFlag): Flow<Boolean> =
        SettingsManager.dataStore.data.map { it[key(flag)] ?: flag.defaultEnabled }

    fun isEnabled(flag: FeatureFlag): Boolean = runBlocking { observe(flag).first() }

    fun setEnabledAsync(flag: FeatureFlag, enabled: Boolean) {
        // Each call starts a fresh scope and returns at once, so observers see the new value only
        // after the edit completes.
        CoroutineScope(Dispatchers.Default).launch {
            SettingsManager.dataStore.edit { it[key(flag)] = enabled }
        }
    }
}
