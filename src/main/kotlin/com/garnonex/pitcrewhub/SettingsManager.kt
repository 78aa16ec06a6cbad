/*
 * Keeps the app's settings in one preferences DataStore and exposes each setting as a Flow that
 * maps the store's data to a typed value with a default. Suspend save functions write through
 * dataStore.edit. Blocking getters wrap the same reads in runBlocking and take the first snapshot,
 * and the Async savers launch those writes without waiting. Layouts, presets, share targets and
 * the reference-lap map are stored as JSON text and decoded on each read, falling back to defaults
 * or empty collections when parsing fails. Preset and list updates read, change and write inside a
 * single edit block, so each change applies to the latest stored state.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.garnonex.pitcrewhub.i18n.AppLanguage
import com.garnonex.pitcrewhub.telemetry.view.DashboardCardTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * As a Kotlin object it is one instance per process, and its flow properties are built once, on
 * first access.
 */
object SettingsManager {
    /**
     * The flows, getters and saves below all read or write this store. A flow built with
     * dataStore.data.map emits again on any change to the stored preferences, including changes to
     * keys that flow does not read.
     */
    internal val dataStore: DataStore<Preferences> = getDataStore()

    // --- KEYS ---
    internal val APP_LANGUAGE_KEY = stringPreferencesKey("app_language")
    internal val MEASUREMENT_SYSTEM_KEY = stringPreferencesKey("measurement_system")
    internal val DASHBOARD_LAYOUT_MODE_KEY = stringPreferencesKey("dashboard_layout_mode")
    internal val SAVED_DASHBOARD_LAYOUTS_KEY = stringPreferencesKey("saved_dashboard_layouts")
    internal val SAVED_REPLAY_LAYOUTS_KEY = stringPreferencesKey("saved_replay_layouts")
    internal val SAVED_COMPARE_LAYOUTS_KEY = stringPreferencesKey("saved_compare_layouts")
    internal val TELEMETRY_LAYOUT_KEY = stringPreferencesKey("telemetry_layout")
    /**
     * Key names are what is written to disk. Changing a string such as this one leaves the old
     * value unread, and the matching flow then falls back to its default.
     */
    internal val REPLAY_LAYOUT_KEY = stringPreferencesKey("replay_layout_v2")
    internal val COMPARE_LAYOUT_KEY = stringPreferencesKey("compare_layout_v2")
    internal val TELEMETRY_FREQUENCY_KEY = stringPreferencesKey("telemetry_frequency")
    internal val SHIFT_TONE_ENABLED_KEY = booleanPreferencesKey("shift_tone_enabled")
    /**
     * Older integer form of the shift tone offset. shiftToneOffsetPercentageFlow reads it only
     * when the float key below is absent, and saveShiftToneOffsetPercentage deletes it.
     */
    internal val SHIFT_TONE_OFFSET_INT_KEY = intPreferencesKey("shift_tone_offset_percentage")
    internal val SHIFT_TONE_OFFSET_FLOAT_KEY =
        floatPreferencesKey("shift_tone_offset_percentage_float")
    internal val TRACK_MAPPING_MODE_ENABLED_KEY =
        booleanPreferencesKey("track_mapping_mode_enabled_v4")
    internal val SAVE_LAP_HISTORY_ENABLED_KEY = booleanPreferencesKey("save_lap_history_enabled")
    internal val FAIL_FAST_RESOLUTION_ENABLED_KEY =
        booleanPreferencesKey("fail_fast_resolution_enabled")
    internal val WELCOME_MESSAGE_ENABLED_KEY = booleanPreferencesKey("welcome_message_enabled")
    internal val DESKTOP_START_FULLSCREEN_KEY = booleanPreferencesKey("desktop_start_fullscreen")
    internal val PURE_BLACK_CARDS_BACKGROUND_KEY =
        booleanPreferencesKey("pure_black_cards_background")
    internal val DASHBOARD_CARD_THEME_KEY = stringPreferencesKey("dashboard_card_theme")
    internal val UNC_MODE_ENABLED_KEY = booleanPreferencesKey("unc_mode_enabled")
    internal val PLAYSTATION_IP_KEY = stringPreferencesKey("playstation_ip")
    internal val LAST_DISCOVERED_IP_KEY = stringPreferencesKey("last_discovered_ps_ip")
    internal val PERSIST_DELTA_ACROSS_PITS_KEY =
        booleanPreferencesKey("persist_delta_across_pits")
    internal val HIGH_PRECISION_DELTA_ENABLED_KEY =
        booleanPreferencesKey("high_precision_delta_enabled")
    internal val CUSTOM_PORT_ENABLED_KEY = booleanPreferencesKey("custom_port_enabled")
    internal val CUSTOM_PORT_VALUE_KEY = intPreferencesKey("custom_port_value")

    // UDP Forwarding (Stream Relay) Keys
    internal val UDP_FORWARD_ENABLED_KEY = booleanPreferencesKey("udp_forward_enabled")
    internal val UDP_FORWARD_IP_KEY = stringPreferencesKey("udp_forward_ip")
    internal val UDP_FORWARD_PORT_KEY = intPreferencesKey("udp_forward_port")
    internal val CREW_CHIEF_VOICE_ENGINE_KEY = stringPreferencesKey("crew_chief_voice_engine")
    internal val CREW_CHIEF_VOICE_PACK_KEY = stringPreferencesKey("crew_chief_voice_pack")
    internal val VOICE_KWS_THRESHOLD_KEY = floatPreferencesKey("voice_kws_threshold")
    internal val PUSH_TO_PIT_CREW_ENABLED_KEY = booleanPreferencesKey("push_to_pit_crew_enabled")
    internal val TIRE_OVERHEATING_VOICE_ENABLED_KEY =
        booleanPreferencesKey("tire_overheating_voice_enabled")
    internal val REF_LAP_BRAKE_BEEP_ENABLED_KEY =
        booleanPreferencesKey("ref_lap_brake_beep_enabled")
    internal val REF_LAP_VOICE_CUES_ENABLED_KEY =
        booleanPreferencesKey("ref_lap_voice_cues_enabled")
    internal val REF_LAP_BEEP_OFFSET_FLOAT_KEY =
        floatPreferencesKey("ref_lap_beep_offset_float")
    internal val REF_LAP_MAPPING_KEY = stringPreferencesKey("ref_lap_mapping")

    /**
     * Dashboard, replay and compare presets share this cap. Each save function refuses a new entry
     * once its list holds this many, but overwriting an existing id still works.
     */
    const val MAX_SAVED_DASHBOARD_PRESETS = 5

    // Perfect Tires Scale Setting
    internal val PERFECT_TIRES_SCALE_KEY = floatPreferencesKey("perfect_tires_scale")
    internal val PERFECT_TIRES_FONT_SCALE_KEY = floatPreferencesKey("perfect_tires_font_scale")
    internal val PERFECT_TIRES_H_GAP_KEY = floatPreferencesKey("perfect_tires_h_gap")
    internal val PERFECT_TIRES_V_GAP_KEY = floatPreferencesKey("perfect_tires_v_gap")

    // Discord Voice Persistence
    internal val DISCORD_VOICE_CHANNEL_ID_KEY = stringPreferencesKey("discord_voice_channel_id")
    internal val DISCORD_VOICE_CHANNEL_NAME_KEY =
        stringPreferencesKey("discord_voice_channel_name")
    internal val DISCORD_VOICE_GUILD_ID_KEY = stringPreferencesKey("discord_voice_guild_id")
    internal val DISCORD_VOICE_GUILD_NAME_KEY = stringPreferencesKey("discord_voice_guild_name")
    internal val DISCORD_VOICE_DELAY_KEY = floatPreferencesKey("discord_voice_delay")
    internal val DISCORD_VOICE_AUTO_RECONNECT_KEY = booleanPreferencesKey("discord_voice_auto_reconnect")
    internal val DISCORD_VOICE_LAST_GUILD_ID_KEY =
        stringPreferencesKey("discord_voice_last_guild_id")
    internal val DISCORD_VOICE_LAST_GUILD_NAME_KEY =
        stringPreferencesKey("discord_voice_last_guild_name")
    internal val DISCORD_VOICE_LAST_CHANNEL_ID_KEY =
        stringPreferencesKey("discord_voice_last_channel_id")
    internal val DISCORD_VOICE_LAST_CHANNEL_NAME_KEY =
        stringPreferencesKey("discord_voice_last_channel_name")
    internal val DISCORD_SHARE_TARGETS_KEY =
        stringPreferencesKey("discord_share_targets_v1")

    // Test Group Feature Toggle
    internal val TEST_GROUP_ACTIVE_KEY = booleanPreferencesKey("test_group_features_active")
    internal val TEST_GROUP_OVERRIDE_ENABLED_KEY = booleanPreferencesKey("test_group_override_enabled")
    
    // In-memory flag for dev mode unlocking (not persisted)
     private val _devModeUnlockedFlow = kotlinx.coroutines.flow.MutableStateFlow(false)
     /**
      * Read-only view of the in-memory unlock flag. Collectors see each change made through
      * isDevModeUnlocked, and as a StateFlow it skips a value equal to the current one.
      */
     val devModeUnlockedFlow: kotlinx.coroutines.flow.StateFlow<Boolean> = _devModeUnlockedFlow
     /**
      * Plain property over the same StateFlow, so writes here reach devModeUnlockedFlow
      * collectors. The flag starts as false in each process.
      */
     var isDevModeUnlocked: Boolean
         get() = _devModeUnlockedFlow.value
         set(value) { _devModeUnlockedFlow.value = value }
    
    // Last Dismissed Update Version
    internal val LAST_DISMISSED_UPDATE_VERSION_KEY =
        stringPreferencesKey("last_dismissed_update_version")
 
    // --- FLOWS ---
    val discordVoiceChannelIdFlow: Flow<String?> =
        dataStore.data.map { prefs -> prefs[DISCORD_VOICE_CHANNEL_ID_KEY] }

    val discordVoiceChannelNameFlow: Flow<String?> =
        dataStore.data.map { prefs -> prefs[DISCORD_VOICE_CHANNEL_NAME_KEY] }

    val discordVoiceGuildIdFlow: Flow<String?> =
        dataStore.data.map { prefs -> prefs[DISCORD_VOICE_GUILD_ID_KEY] }

    val discordVoiceGuildNameFlow: Flow<String?> =
        dataStore.data.map { prefs -> prefs[DISCORD_VOICE_GUILD_NAME_KEY] }

    /**
     * saveDiscordVoiceChannel writes the last-* keys alongside the current ones, but
     * clearDiscordVoiceConnection does not remove them. They therefore still hold the previous
     * channel and guild after a clear.
     */
    val discordVoiceLastGuildIdFlow: Flow<String?> =
        dataStore.data.map { prefs -> prefs[DISCORD_VOICE_LAST_GUILD_ID_KEY] }

    val discordVoiceLastGuildNameFlow: Flow<String?> =
        dataStore.data.map { prefs -> prefs[DISCORD_VOICE_LAST_GUILD_NAME_KEY] }

    val discordVoiceLastChannelIdFlow: Flow<String?> =
        dataStore.data.map { prefs -> prefs[DISCORD_VOICE_LAST_CHANNEL_ID_KEY] }

    val discordVoiceLastChannelNameFlow: Flow<String?> =
        dataStore.data.map { prefs -> prefs[DISCORD_VOICE_LAST_CHANNEL_NAME_KEY] }

    /**
     * Yields null when no delay was saved, whereas getDiscordVoiceDelayMs applies its own default
     * of 2 seconds.
     */
    val discordVoiceDelayFlow: Flow<Float?> =
        dataStore.data.map { prefs -> prefs[DISCORD_VOICE_DELAY_KEY] }

    /**
     * Unlike the other voice flows above, this one defaults to false instead of yielding null.
     */
    val discordVoiceAutoReconnectFlow: Flow<Boolean> = dataStore.data.map { it[DISCORD_VOICE_AUTO_RECONNECT_KEY] ?: false }

    /**
     * saveDailyStintInfo writes the count and the date string it belongs to together, and
     * getDailyStintInfo reads them back as a pair.
     */
    internal val DAILY_STINT_COUNT_KEY = intPreferencesKey("daily_stint_count")
    internal val DAILY_STINT_DATE_KEY = stringPreferencesKey("daily_stint_date")

    // --- FLOWS ---
    // Most used first, ties broken by most recently used.
    internal val topDiscordShareTargetsFlow: Flow<List<DiscordShareTarget>> =
        TopDiscordShareTargetsFlow(dataStore.data, 3)

    // Default Layout
    val defaultTelemetryLayout = listOf(
        listOf("speed", "session_stats", "fuel"),
        listOf("gear", "lap_history", "tires"),
        listOf("timeline", "engine_temps", "inputs")
    )

    /**
     * Replay and compare defaults each hold two cards. restoreReplayPreset and
     * restoreComparePreset likewise keep at most two cards from a preset.
     */
    val defaultReplayLayout = listOf("tires", "steering_wheel")
    val defaultVideoReplayLayout = listOf("track_map", "gear")
    val defaultCompareLayout = listOf("tires", "steering_wheel")

    // --- FLOWS ---

    val appLanguageFlow: Flow<AppLanguage> = dataStore.data.map { prefs ->
        prefs[APP_LANGUAGE_KEY]?.let { storedTag ->
            AppLanguage.fromTag(storedTag) ?: AppLanguage.SYSTEM
        } ?: AppLanguage.SYSTEM
    }

    /**
     * A stored name that no longer matches a MeasurementSystem constant yields METRIC instead of
     * throwing, the same as when nothing is stored.
     */
    val measurementSystemFlow: Flow<MeasurementSystem> = dataStore.data.map { prefs ->
        prefs[MEASUREMENT_SYSTEM_KEY]?.let { name ->
            try {
                MeasurementSystem.valueOf(name)
            } catch (_: IllegalArgumentException) {
                MeasurementSystem.METRIC
            }
        } ?: MeasurementSystem.METRIC
    }


    /**
     * Stored as JSON rows of card ids. A missing, empty or unparsable value yields
     * defaultTelemetryLayout, the 3x3 grid, not the phone layout from
     * getDefaultTelemetryLayoutForPlatform.
     */
    val telemetryLayoutFlow: Flow<List<List<String>>> = dataStore.data.map { prefs ->
        val jsonStr = prefs[TELEMETRY_LAYOUT_KEY]
        if (jsonStr.isNullOrEmpty()) defaultTelemetryLayout else {
            try {
                Json.decodeFromString<List<List<String>>>(jsonStr)
            } catch (_: Exception) {
                defaultTelemetryLayout
            }
        }
    }

    /**
     * Decodes like telemetryLayoutFlow but for a flat card list. Any decode failure yields
     * defaultReplayLayout, and compareLayoutFlow below does the same with its own default.
     */
    val replayLayoutFlow: Flow<List<String>> = dataStore.data.map { prefs ->
        val jsonStr = prefs[REPLAY_LAYOUT_KEY]
        if (jsonStr.isNullOrEmpty()) defaultReplayLayout else {
            try {
                Json.decodeFromString<List<String>>(jsonStr)
            } catch (_: Exception) {
                defaultReplayLayout
            }
        }
    }

    val compareLayoutFlow: Flow<List<String>> = dataStore.data.map { prefs ->
        val jsonStr = prefs[COMPARE_LAYOUT_KEY]
        if (jsonStr.isNullOrEmpty()) defaultCompareLayout else {
            try {
                Json.decodeFromString<List<String>>(jsonStr)
            } catch (_: Exception) {
                defaultCompareLayout
            }
        }
    }

    val telemetryFrequencyFlow: Flow<TelemetryFrequency> = dataStore.data.map { prefs ->
        val name = prefs[TELEMETRY_FREQUENCY_KEY]
        // An unknown constant name, for example one renamed in the enum, falls back to HZ30
        // rather than throwing.
        if (name == null) TelemetryFrequency.HZ30 else {
            try {
                TelemetryFrequency.valueOf(name)
            } catch (_: IllegalArgumentException) {
                TelemetryFrequency.HZ30
            }
        }
    }

    val shiftToneEnabledFlow: Flow<Boolean> =
        dataStore.data.map { it[SHIFT_TONE_ENABLED_KEY] ?: false }

    /**
     * Precedence is the float key, then the legacy int key converted to Float, then 10. For
     * example, a stored int of 15 with no float key reads as 15.0.
     */
    val shiftToneOffsetPercentageFlow: Flow<Float> =
        dataStore.data.map {
            it[SHIFT_TONE_OFFSET_FLOAT_KEY]
                ?: (it[SHIFT_TONE_OFFSET_INT_KEY]?.toFloat() ?: 10f)
        }

    val trackMappingModeEnabledFlow: Flow<Boolean> =
        dataStore.data.map { it[TRACK_MAPPING_MODE_ENABLED_KEY] ?: false }

    val saveLapHistoryEnabledFlow: Flow<Boolean> =
        dataStore.data.map { it[SAVE_LAP_HISTORY_ENABLED_KEY] ?: true } // Default ON

    val failFastResolutionEnabledFlow: Flow<Boolean> =
        dataStore.data.map { it[FAIL_FAST_RESOLUTION_ENABLED_KEY] ?: false } // Default OFF

    val welcomeMessageEnabledFlow: Flow<Boolean> =
        dataStore.data.map { it[WELCOME_MESSAGE_ENABLED_KEY] ?: true } // Default ON

    val desktopStartFullscreenFlow: Flow<Boolean> =
        dataStore.data.map { it[DESKTOP_START_FULLSCREEN_KEY] ?: false }

    val pureBlackCardsBackgroundFlow: Flow<Boolean> =
        dataStore.data.map { it[PURE_BLACK_CARDS_BACKGROUND_KEY] ?: false }

    /**
     * runCatching turns an unknown stored theme name into MIDNIGHT_SLATE, so renaming a
     * DashboardCardTheme constant resets stored choices to that theme.
     */
    val dashboardCardThemeFlow: Flow<DashboardCardTheme> =
        dataStore.data.map { prefs ->
            prefs[DASHBOARD_CARD_THEME_KEY]?.let { stored ->
                runCatching { DashboardCardTheme.valueOf(stored) }.getOrElse { DashboardCardTheme.MIDNIGHT_SLATE }
            } ?: DashboardCardTheme.MIDNIGHT_SLATE
        }

    val uncModeFlow: Flow<Boolean> =
        dataStore.data.map { it[UNC_MODE_ENABLED_KEY] ?: false }

    /**
     * Both IP flows yield null until an address is saved. The save functions store the text as
     * given, with no format check.
     */
    val playstationIpFlow: Flow<String?> =
        dataStore.data.map { it[PLAYSTATION_IP_KEY] }

    val lastDiscoveredIpFlow: Flow<String?> =
        dataStore.data.map { it[LAST_DISCOVERED_IP_KEY] }

    val customPortEnabledFlow: Flow<Boolean> =
        dataStore.data.map { it[CUSTOM_PORT_ENABLED_KEY] ?: false }

    /**
     * Falls back to 33739 when no custom port was saved. The value is emitted whether or not
     * customPortEnabledFlow is true.
     */
    val customPortValueFlow: Flow<Int> =
        dataStore.data.map { it[CUSTOM_PORT_VALUE_KEY] ?: 33739 }

    // UDP Forwarding (Stream Relay) Flows
    val udpForwardEnabledFlow: Flow<Boolean> =
        dataStore.data.map { it[UDP_FORWARD_ENABLED_KEY] ?: false }

    val udpForwardIpFlow: Flow<String?> =
        dataStore.data.map { it[UDP_FORWARD_IP_KEY] }

    /**
     * Defaults to 20777 when no forward port was saved.
     */
    val udpForwardPortFlow: Flow<Int> =
        dataStore.data.map { it[UDP_FORWARD_PORT_KEY] ?: 20777 }

    val persistDeltaAcrossPitsFlow: Flow<Boolean> =
        dataStore.data.map { it[PERSIST_DELTA_ACROSS_PITS_KEY] ?: false }

    val highPrecisionDeltaEnabledFlow: Flow<Boolean> =
        dataStore.data.map { it[HIGH_PRECISION_DELTA_ENABLED_KEY] ?: false }

    /**
     * Null when unset. The blocking getters getCrewChiefVoiceEngine and getCrewChiefVoicePack
     * supply CrewChiefAudioManager defaults instead.
     */
    val crewChiefVoiceEngineFlow: Flow<String?> =
        dataStore.data.map { it[CREW_CHIEF_VOICE_ENGINE_KEY] }

    val crewChiefVoicePackFlow: Flow<String?> =
        dataStore.data.map { it[CREW_CHIEF_VOICE_PACK_KEY] }

    /**
     * Null when unset, while getVoiceKwsThreshold substitutes 0.7.
     */
    val voiceKwsThresholdFlow: Flow<Float?> =
        dataStore.data.map { it[VOICE_KWS_THRESHOLD_KEY] }

    val pushToPitCrewEnabledFlow: Flow<Boolean> =
        dataStore.data.map { it[PUSH_TO_PIT_CREW_ENABLED_KEY] ?: false }

    val tireOverheatingVoiceEnabledFlow: Flow<Boolean> =
        dataStore.data.map { it[TIRE_OVERHEATING_VOICE_ENABLED_KEY] ?: false }

    /**
     * Unknown stored names fall back to ROWS, the same default that restoreDashboardPreset uses.
     */
    val dashboardLayoutModeFlow: Flow<DashboardLayoutMode> =
        dataStore.data.map { prefs ->
            prefs[DASHBOARD_LAYOUT_MODE_KEY]?.let { stored ->
                runCatching { DashboardLayoutMode.valueOf(stored) }.getOrElse { DashboardLayoutMode.ROWS }
            } ?: DashboardLayoutMode.ROWS
        }

    /**
     * A missing or corrupt JSON list decodes to an empty list, so collectors see no presets rather
     * than an error.
     */
    val savedDashboardLayoutsFlow: Flow<List<SavedDashboardLayout>> =
        dataStore.data.map { prefs ->
            decodeSavedDashboardLayouts(prefs[SAVED_DASHBOARD_LAYOUTS_KEY])
        }

    val savedReplayLayoutsFlow: Flow<List<SavedReplayLayout>> =
        dataStore.data.map { prefs ->
            decodeSavedReplayLayouts(prefs[SAVED_REPLAY_LAYOUTS_KEY])
        }

    /**
     * Compare presets reuse the SavedReplayLayout type and decoder but live under their own key.
     */
    val savedCompareLayoutsFlow: Flow<List<SavedReplayLayout>> =
        dataStore.data.map { prefs ->
            decodeSavedReplayLayouts(prefs[SAVED_COMPARE_LAYOUTS_KEY])
        }

    // Ref Lap Features Flows
    val refLapBrakeBeepEnabledFlow: Flow<Boolean> =
        dataStore.data.map { it[REF_LAP_BRAKE_BEEP_ENABLED_KEY] ?: true }

    val refLapVoiceCuesEnabledFlow: Flow<Boolean> =
        dataStore.data.map { it[REF_LAP_VOICE_CUES_ENABLED_KEY] ?: true }

    /**
     * Defaults to 10 when unset, the same default as the shift tone offset.
     */
    val refLapBeepOffsetFloatFlow: Flow<Float> =
        dataStore.data.map { it[REF_LAP_BEEP_OFFSET_FLOAT_KEY] ?: 10f }

    /**
     * Maps track-and-car keys built by refLapMappingKey to lap ids. A value that fails to decode
     * reads as an empty map, so no reference lap is selected.
     */
    val refLapMappingFlow: Flow<Map<String, Long>> =
        dataStore.data.map { prefs ->
            prefs[REF_LAP_MAPPING_KEY]?.let {
                try {
                    decodeRefLapMapping(it)
                } catch (_: Exception) {
                    emptyMap()
                }
            } ?: emptyMap()
        }

    /**
     * Scale factors default to 1, and the gap values below default to 0, when unset.
     */
    val perfectTiresScaleFlow: Flow<Float> =
        dataStore.data.map { it[PERFECT_TIRES_SCALE_KEY] ?: 1f }

    val perfectTiresFontScaleFlow: Flow<Float> =
        dataStore.data.map { it[PERFECT_TIRES_FONT_SCALE_KEY] ?: 1f }

    val perfectTiresHGapFlow: Flow<Float> =
        dataStore.data.map { it[PERFECT_TIRES_H_GAP_KEY] ?: 0f }

    val perfectTiresVGapFlow: Flow<Float> =
        dataStore.data.map { it[PERFECT_TIRES_V_GAP_KEY] ?: 0f }

    // Blocking Getters

    // Daily stint counter and the date it belongs to
    fun getDailyStintInfo(): Pair<Int, String> = runBlocking {
        // first() takes the current snapshot, and runBlocking holds the calling thread until it
        // arrives. With nothing stored, the result is (0, "").
        val prefs = dataStore.data.first()
        Pair(prefs[DAILY_STINT_COUNT_KEY] ?: 0, prefs[DAILY_STINT_DATE_KEY] ?: "")
    }

    suspend fun saveDailyStintInfo(count: Int, dateStr: String) {
        // Both keys change in one edit, so readers never see a new count paired with the old date.
        dataStore.edit { prefs ->
            prefs[DAILY_STINT_COUNT_KEY] = count
            prefs[DAILY_STINT_DATE_KEY] = dateStr
        }
    }
    
    // Discord Voice Getters
    fun getDiscordVoiceChannelId(): String? = runBlocking { preferencesOfChannelId() }

    /**
     * Internal suspend form used by getDiscordVoiceChannelId. It reads the same key as
     * getDiscordVoiceActiveChannelId.
     */
    internal suspend fun preferencesOfChannelId(): String? =
        dataStore.data.map { it[DISCORD_VOICE_CHANNEL_ID_KEY] }.first()

    /**
     * The stored value is seconds as a Float. For example, 1.25 becomes 1250 ms, and with nothing
     * stored the 2-second default gives 2000. toLong drops any fraction of a millisecond.
     */
    fun getDiscordVoiceDelayMs(): Long = runBlocking { 
        val delaySeconds = dataStore.data.map { it[DISCORD_VOICE_DELAY_KEY] ?: 2f }.first()
        (delaySeconds * 1000).toLong() 
    }
    
    // Discord Voice helper functions
    suspend fun clearDiscordVoiceConnection() {
        // Removes only the current channel and guild keys; the last-* keys stay as they were.
        dataStore.edit {
            it.remove(DISCORD_VOICE_CHANNEL_ID_KEY)
            it.remove(DISCORD_VOICE_CHANNEL_NAME_KEY)
            it.remove(DISCORD_VOICE_GUILD_ID_KEY)
            it.remove(DISCORD_VOICE_GUILD_NAME_KEY)
        }
    }

    /**
     * Each of these suspend getters reads its own snapshot, so calling several in a row can mix
     * values from different edits.
     */
    suspend fun getDiscordVoiceGuildId(): String? = discordVoiceGuildIdFlow.first()

    suspend fun getDiscordVoiceActiveChannelId(): String? =
        dataStore.data.map { it[DISCORD_VOICE_CHANNEL_ID_KEY] }.first()

    suspend fun getDiscordVoiceChannelName(): String? = discordVoiceChannelNameFlow.first()
    suspend fun getDiscordVoiceGuildName(): String? = discordVoiceGuildNameFlow.first()

    /**
     * A null channelId goes through clearDiscordVoiceConnection and writes nothing else. Otherwise
     * the channel id is written. The channel name and both last-channel keys are written only with
     * a non-null channelName, and guild id and guild name each update only when given, so omitted
     * values keep what was stored earlier.
     */
    suspend fun saveDiscordVoiceChannel(channelId: String?, channelName: String?, guildName: String?, guildId: String? = null) {
        if (channelId == null) {
            clearDiscordVoiceConnection()
            return
        }
        dataStore.edit { prefs ->
            prefs[DISCORD_VOICE_CHANNEL_ID_KEY] = channelId
            if (channelName != null) {
                prefs[DISCORD_VOICE_CHANNEL_NAME_KEY] = channelName
                prefs[DISCORD_VOICE_LAST_CHANNEL_ID_KEY] = channelId
                prefs[DISCORD_VOICE_LAST_CHANNEL_NAME_KEY] = channelName
            }
            if (guildId != null) prefs[DISCORD_VOICE_GUILD_ID_KEY] = guildId
            if (guildName != null) {
                prefs[DISCORD_VOICE_GUILD_NAME_KEY] = guildName
                prefs[DISCORD_VOICE_LAST_GUILD_NAME_KEY] = guildName
            }
            if (guildId != null) prefs[DISCORD_VOICE_LAST_GUILD_ID_KEY] = guildId
        }
    }

     suspend fun saveDiscordVoiceAutoReconnect(enabled: Boolean) {
        dataStore.edit { it[DISCORD_VOICE_AUTO_RECONNECT_KEY] = enabled }
     }

     suspend fun saveDiscordVoiceDelay(delay: Float) {
        dataStore.edit { prefs ->
            prefs[DISCORD_VOICE_DELAY_KEY] = delay
        }
     }

     /**
      * Returns the shared flow built with a limit of 3, not a new flow per call.
      */
     fun getTopDiscordShareTargetsFlow(): Flow<List<DiscordShareTarget>> = topDiscordShareTargetsFlow

     /**
      * Builds a fresh TopDiscordShareTargetsFlow with the given limit and takes its first
      * emission. recordDiscordShareTarget stores at most three entries, so a larger limit cannot
      * return more than three of those.
      */
     suspend fun getTopDiscordShareTargets(limit: Int = 3): List<DiscordShareTarget> =
         TopDiscordShareTargetsFlow(dataStore.data, limit).first()

     suspend fun recordDiscordShareTarget(
         guildId: String,
         guildName: String,
         channelId: String,
         channelName: String
     ) {
         // A blank channel id is dropped without touching the store.
         if (channelId.isBlank()) return
         // Decode, update and encode all run inside one edit, so two concurrent calls apply one
         // after the other and neither loses the other's count.
         dataStore.edit { prefs ->
             val current = decodeDiscordShareTargets(prefs[DISCORD_SHARE_TARGETS_KEY])
             val existing = current.firstOrNull { target ->
                 target.channelId == channelId && target.guildId == guildId
             }
             // Entries are matched on both channelId and guildId. A new pair starts from 0, so its
             // first record stores useCount 1.
             val count = existing?.useCount ?: 0
             val bumped = DiscordShareTarget(
                 guildId = guildId,
                 guildName = guildName,
                 channelId = channelId,
                 channelName = channelName,
                 useCount = count + 1,
                 lastUsed = currentEpochMs()
             )
             // The bumped entry goes first and the list is cut to three, so stored order is most
             // recently recorded first. With three other targets stored, recording a fourth drops
             // the least recently recorded entry along with its use count.
             val updated = current
                 .filterNot { target -> target.channelId == channelId && target.guildId == guildId }
                 .let { entries -> listOf(bumped) + entries }
                 .take(3)
             prefs[DISCORD_SHARE_TARGETS_KEY] = encodeDiscordShareTargets(updated)
         }
     }

     suspend fun clearDiscordShareTargets() {
         dataStore.edit { prefs ->
             prefs.remove(DISCORD_SHARE_TARGETS_KEY)
         }
     }

    /**
     * Returns the single-row speed and fuel layout only when isMobilePlatform() is true and
     * isTabletDevice() is false. Every other combination gets defaultTelemetryLayout.
     */
    fun getDefaultTelemetryLayoutForPlatform(): List<List<String>> {
        return if (isMobilePlatform() && !isTabletDevice()) {
            // Mobile (phone) default: 1x2 Grid (Speed, Fuel)
            listOf(listOf("speed", "fuel"))
        } else {
            // Tablet/Desktop default: 3x3 Grid
            defaultTelemetryLayout
        }
    }

    fun getDefaultReplayLayoutForPlatform(): List<String> = defaultReplayLayout

    fun getDefaultCompareLayoutForPlatform(): List<String> = defaultCompareLayout

    /**
     * Repeats the decoding in appLanguageFlow, so a change to one mapping needs the same change in
     * the other.
     */
    fun getAppLanguage(): AppLanguage = runBlocking { dataStore.data.map { prefs ->
        prefs[APP_LANGUAGE_KEY]?.let { stored ->
            AppLanguage.fromTag(stored) ?: AppLanguage.SYSTEM
        } ?: AppLanguage.SYSTEM
    }.first() }

    /**
     * SYSTEM is stored as an absent key, which both readers map back to SYSTEM. Other languages
     * are stored by their tag.
     */
    suspend fun saveAppLanguage(language: AppLanguage) {
        dataStore.edit { prefs ->
            if (language == AppLanguage.SYSTEM) {
                prefs.remove(APP_LANGUAGE_KEY)
            } else {
                prefs[APP_LANGUAGE_KEY] = language.tag
            }
        }
    }
    
    /**
     * Same fallback rules as measurementSystemFlow: a missing or unknown name gives METRIC.
     */
    fun getMeasurementSystem(): MeasurementSystem = runBlocking { dataStore.data.map { prefs ->
        prefs[MEASUREMENT_SYSTEM_KEY]?.let { name ->
            try {
                MeasurementSystem.valueOf(name)
            } catch (_: IllegalArgumentException) {
                MeasurementSystem.METRIC
            }
        } ?: MeasurementSystem.METRIC
    }.first() }

    suspend fun saveMeasurementSystem(system: MeasurementSystem) {
        // Stored by enum name, which valueOf in the readers turns back into the constant.
        dataStore.edit { prefs -> prefs[MEASUREMENT_SYSTEM_KEY] = system.name }
    }

    suspend fun saveTelemetryLayout(layout: List<List<String>>) {
        // Encoded as JSON text. telemetryLayoutFlow decodes it and falls back to the default on
        // failure.
        dataStore.edit { prefs -> prefs[TELEMETRY_LAYOUT_KEY] = Json.encodeToString(layout) }
    }

    suspend fun saveReplayLayout(layout: List<String>) {
        dataStore.edit { prefs -> prefs[REPLAY_LAYOUT_KEY] = Json.encodeToString(layout) }
    }

    suspend fun saveCompareLayout(layout: List<String>) {
        dataStore.edit { prefs -> prefs[COMPARE_LAYOUT_KEY] = Json.encodeToString(layout) }
    }

    suspend fun saveTelemetryFrequency(frequency: TelemetryFrequency) {
        dataStore.edit { prefs -> prefs[TELEMETRY_FREQUENCY_KEY] = frequency.name }
    }

    suspend fun saveShiftToneEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[SHIFT_TONE_ENABLED_KEY] = enabled }
    }

    suspend fun saveShiftToneOffsetPercentage(percentage: Float) {
        // Writing the float and removing the int in one edit stops an older integer value from
        // resurfacing through the fallback in shiftToneOffsetPercentageFlow.
        dataStore.edit { prefs ->
            prefs[SHIFT_TONE_OFFSET_FLOAT_KEY] = percentage
            prefs.remove(SHIFT_TONE_OFFSET_INT_KEY)
        }
    }

    suspend fun saveTrackMappingModeEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[TRACK_MAPPING_MODE_ENABLED_KEY] = enabled }
    }

    suspend fun saveLapHistoryEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[SAVE_LAP_HISTORY_ENABLED_KEY] = enabled }
    }

    suspend fun saveFailFastResolutionEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[FAIL_FAST_RESOLUTION_ENABLED_KEY] = enabled }
    }

    suspend fun saveWelcomeMessageEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[WELCOME_MESSAGE_ENABLED_KEY] = enabled }
    }

    suspend fun saveDesktopStartFullscreen(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[DESKTOP_START_FULLSCREEN_KEY] = enabled }
    }

    suspend fun savePureBlackCardsBackground(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[PURE_BLACK_CARDS_BACKGROUND_KEY] = enabled }
    }

    suspend fun saveDashboardCardTheme(theme: DashboardCardTheme) {
        dataStore.edit { prefs -> prefs[DASHBOARD_CARD_THEME_KEY] = theme.name }
    }

    suspend fun saveUncMode(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[UNC_MODE_ENABLED_KEY] = enabled }
    }

    suspend fun savePlaystationIp(ip: String) {
        dataStore.edit { prefs -> prefs[PLAYSTATION_IP_KEY] = ip }
    }

    suspend fun saveLastDiscoveredIp(ip: String) {
        dataStore.edit { prefs -> prefs[LAST_DISCOVERED_IP_KEY] = ip }
    }

    suspend fun saveCustomPortEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[CUSTOM_PORT_ENABLED_KEY] = enabled }
    }

    suspend fun saveCustomPortValue(port: Int) {
        dataStore.edit { prefs -> prefs[CUSTOM_PORT_VALUE_KEY] = port }
    }

    // UDP Forwarding (Stream Relay) Save Functions
    suspend fun saveUdpForwardEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[UDP_FORWARD_ENABLED_KEY] = enabled }
    }

    suspend fun saveUdpForwardIp(ip: String) {
        dataStore.edit { prefs -> prefs[UDP_FORWARD_IP_KEY] = ip }
    }

    suspend fun saveUdpForwardPort(port: Int) {
        dataStore.edit { prefs -> prefs[UDP_FORWARD_PORT_KEY] = port }
    }

    suspend fun savePersistDeltaAcrossPits(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[PERSIST_DELTA_ACROSS_PITS_KEY] = enabled }
    }

    suspend fun saveHighPrecisionDeltaEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[HIGH_PRECISION_DELTA_ENABLED_KEY] = enabled }
    }

    suspend fun saveCrewChiefVoiceEngine(engine: String) {
        dataStore.edit { prefs -> prefs[CREW_CHIEF_VOICE_ENGINE_KEY] = engine }
    }

    suspend fun saveCrewChiefVoicePack(pack: String) {
        dataStore.edit { prefs -> prefs[CREW_CHIEF_VOICE_PACK_KEY] = pack }
    }

    suspend fun saveVoiceKwsThreshold(threshold: Float) {
        dataStore.edit { prefs -> prefs[VOICE_KWS_THRESHOLD_KEY] = threshold }
    }

    /**
     * Blocking read that defaults to 0.7, while voiceKwsThresholdFlow returns null for the same
     * unset key.
     */
    fun getVoiceKwsThreshold(): Float =
        runBlocking { dataStore.data.map { prefs -> prefs[VOICE_KWS_THRESHOLD_KEY] ?: 0.7f }.first() }

    /**
     * Falls back to a CrewChiefAudioManager constant when nothing is stored; getCrewChiefVoicePack
     * below does the same.
     */
    fun getCrewChiefVoiceEngine(): String =
        runBlocking {
            dataStore.data.map { prefs ->
                prefs[CREW_CHIEF_VOICE_ENGINE_KEY] ?: CrewChiefAudioManager.VOICE_ENGINE_SYSTEM
            }.first()
        }

    fun getCrewChiefVoicePack(): String =
        runBlocking {
            dataStore.data.map { prefs ->
                prefs[CREW_CHIEF_VOICE_PACK_KEY] ?: CrewChiefAudioManager.VOICE_PACK_DEFAULT
            }.first()
        }

    suspend fun savePushToPitCrewEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[PUSH_TO_PIT_CREW_ENABLED_KEY] = enabled }
    }

    fun getPushToPitCrewEnabled(): Boolean =
        runBlocking { dataStore.data.map { prefs -> prefs[PUSH_TO_PIT_CREW_ENABLED_KEY] ?: false }.first() }

    suspend fun saveTireOverheatingVoiceEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[TIRE_OVERHEATING_VOICE_ENABLED_KEY] = enabled }
    }

    fun getTireOverheatingVoiceEnabled(): Boolean =
        runBlocking { dataStore.data.map { prefs -> prefs[TIRE_OVERHEATING_VOICE_ENABLED_KEY] ?: false }.first() }

    suspend fun saveDashboardLayoutMode(mode: DashboardLayoutMode) {
        dataStore.edit { prefs -> prefs[DASHBOARD_LAYOUT_MODE_KEY] = mode.name }
    }

    /**
     * Returns true only when the edit stored the preset. It returns false for a name that is blank
     * after trimming, for a name already used by another preset (ignoring case), or for a new id
     * when the cap is already reached.
     */
    suspend fun saveDashboardPreset(
        name: String,
        layout: List<List<String>>,
        mode: DashboardLayoutMode,
        overwriteId: String? = null
    ): Boolean {
        // Names are trimmed and cut to 24 characters before the blank and duplicate checks, so "
        // Race  " is stored as "Race".
        val trimmedName = name.trim().take(24)
        if (trimmedName.isBlank()) return false
        // Set inside the edit block and read after edit returns, so any early return@edit leaves
        // it false.
        var success = false
        dataStore.edit { prefs ->
            val current = decodeSavedDashboardLayouts(prefs[SAVED_DASHBOARD_LAYOUTS_KEY])
            // Excluding overwriteId lets a preset keep its own name when overwritten. With a null
            // overwriteId, any case-insensitive match blocks the save.
            val sameNameExists =
                current.any { it.name.equals(trimmedName, ignoreCase = true) && it.id != overwriteId }
            if (sameNameExists) return@edit
            // New presets get an id from the current time in milliseconds. An overwriteId that
            // matches no stored preset becomes the id of a new entry and counts against the cap.
            val targetId = overwriteId ?: "preset_${currentEpochMs()}"
            val existing = current.any { it.id == targetId }
            // The cap applies only to new ids. With five presets stored, overwriting one passes,
            // but adding a sixth returns without writing.
            if (!existing && current.size >= MAX_SAVED_DASHBOARD_PRESETS) return@edit
            // Dropping the old entry with the same id before adding the new one keeps ids unique.
            // Sorting by timestamp puts the just-saved preset first, and take(5) also bounds the
            // size.
            val updated =
                current
                    .filterNot { it.id == targetId }
                    .plus(
                        SavedDashboardLayout(
                            id = targetId,
                            name = trimmedName,
                            layoutMode = mode.name,
                            layout = layout,
                            timestamp = currentEpochMs()
                        )
                    )
                    .sortedByDescending { it.timestamp }
                    .take(MAX_SAVED_DASHBOARD_PRESETS)
            // This is the one path that sets success to true.
            prefs[SAVED_DASHBOARD_LAYOUTS_KEY] = encodeSavedDashboardLayouts(updated)
            success = true
        }
        return success
    }

    /**
     * Removing an absent id rewrites the same list. If the stored JSON could not be decoded, it is
     * replaced by an empty list.
     */
    suspend fun deleteDashboardPreset(id: String) {
        dataStore.edit { prefs ->
            val current = decodeSavedDashboardLayouts(prefs[SAVED_DASHBOARD_LAYOUTS_KEY])
            prefs[SAVED_DASHBOARD_LAYOUTS_KEY] =
                encodeSavedDashboardLayouts(current.filterNot { it.id == id })
        }
    }

    /**
     * Writes layout and mode in two separate edits, so a collector can briefly see the new layout
     * with the previous mode. An unknown layoutMode name falls back to ROWS.
     */
    suspend fun restoreDashboardPreset(preset: SavedDashboardLayout) {
        saveTelemetryLayout(preset.layout)
        val mode = try {
            DashboardLayoutMode.valueOf(preset.layoutMode)
        } catch (_: Exception) {
            DashboardLayoutMode.ROWS
        }
        saveDashboardLayoutMode(mode)
    }

    /**
     * Follows the same rules as saveDashboardPreset, with ids prefixed replay_preset_ and the same
     * cap of five.
     */
    suspend fun saveReplayPreset(
        name: String,
        cards: List<String>,
        overwriteId: String? = null
    ): Boolean {
        val trimmedName = name.trim().take(24)
        if (trimmedName.isBlank()) return false
        var success = false
        dataStore.edit { prefs ->
            val current = decodeSavedReplayLayouts(prefs[SAVED_REPLAY_LAYOUTS_KEY])
            val sameNameExists =
                current.any { it.name.equals(trimmedName, ignoreCase = true) && it.id != overwriteId }
            if (sameNameExists) return@edit
            val targetId = overwriteId ?: "replay_preset_${currentEpochMs()}"
            val existing = current.any { it.id == targetId }
            if (!existing && current.size >= MAX_SAVED_DASHBOARD_PRESETS) return@edit
            val updated =
                current
                    .filterNot { it.id == targetId }
                    .plus(
                        SavedReplayLayout(
                            id = targetId,
                            name = trimmedName,
                            cards = cards,
                            timestamp = currentEpochMs()
                        )
                    )
                    .sortedByDescending { it.timestamp }
                    .take(MAX_SAVED_DASHBOARD_PRESETS)
            prefs[SAVED_REPLAY_LAYOUTS_KEY] = encodeSavedReplayLayouts(updated)
            success = true
        }
        return success
    }

    suspend fun deleteReplayPreset(id: String) {
        dataStore.edit { prefs ->
            val current = decodeSavedReplayLayouts(prefs[SAVED_REPLAY_LAYOUTS_KEY])
            prefs[SAVED_REPLAY_LAYOUTS_KEY] =
                encodeSavedReplayLayouts(current.filterNot { it.id == id })
        }
    }

    suspend fun restoreReplayPreset(preset: SavedReplayLayout) {
        // Only the first two cards are restored, so a preset with three cards loses the third.
        saveReplayLayout(preset.cards.take(2))
    }

    /**
     * Mirrors saveReplayPreset under the compare key, with ids prefixed compare_preset_.
     */
    suspend fun saveComparePreset(
        name: String,
        cards: List<String>,
        overwriteId: String? = null
    ): Boolean {
        val trimmedName = name.trim().take(24)
        if (trimmedName.isBlank()) return false
        var success = false
        dataStore.edit { prefs ->
            val current = decodeSavedReplayLayouts(prefs[SAVED_COMPARE_LAYOUTS_KEY])
            val sameNameExists =
                current.any { it.name.equals(trimmedName, ignoreCase = true) && it.id != overwriteId }
            if (sameNameExists) return@edit
            val targetId = overwriteId ?: "compare_preset_${currentEpochMs()}"
            val existing = current.any { it.id == targetId }
            if (!existing && current.size >= MAX_SAVED_DASHBOARD_PRESETS) return@edit
            val updated =
                current
                    .filterNot { it.id == targetId }
                    .plus(
                        SavedReplayLayout(
                            id = targetId,
                            name = trimmedName,
                            cards = cards,
                            timestamp = currentEpochMs()
                        )
                    )
                    .sortedByDescending { it.timestamp }
                    .take(MAX_SAVED_DASHBOARD_PRESETS)
            prefs[SAVED_COMPARE_LAYOUTS_KEY] = encodeSavedReplayLayouts(updated)
            success = true
        }
        return success
    }

    suspend fun deleteComparePreset(id: String) {
        dataStore.edit { prefs ->
            val current = decodeSavedReplayLayouts(prefs[SAVED_COMPARE_LAYOUTS_KEY])
            prefs[SAVED_COMPARE_LAYOUTS_KEY] =
                encodeSavedReplayLayouts(current.filterNot { it.id == id })
        }
    }

    suspend fun restoreComparePreset(preset: SavedReplayLayout) {
        // As with replay presets, at most two cards are restored.
        saveCompareLayout(preset.cards.take(2))
    }

    suspend fun saveRefLapBrakeBeepEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[REF_LAP_BRAKE_BEEP_ENABLED_KEY] = enabled }
    }

    suspend fun saveRefLapVoiceCuesEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[REF_LAP_VOICE_CUES_ENABLED_KEY] = enabled }
    }

    suspend fun saveRefLapBeepOffsetFloat(percentage: Float) {
        dataStore.edit { prefs -> prefs[REF_LAP_BEEP_OFFSET_FLOAT_KEY] = percentage }
    }

    /**
     * Saving again for the same track and car pair replaces that pair's lap id and leaves other
     * pairs untouched.
     */
    suspend fun setReferenceLap(trackName: String, carId: Int, lapId: Long) {
        dataStore.edit { prefs ->
            val currentStr = prefs[REF_LAP_MAPPING_KEY]
            val mapping =
                currentStr?.let {
                    // If the stored JSON cannot be decoded, the mapping restarts empty, and the
                    // write below replaces every earlier entry with this one alone.
                    try {
                        decodeRefLapMapping(it).toMutableMap()
                    } catch (_: Exception) {
                        mutableMapOf()
                    }
                } ?: mutableMapOf()
            mapping[refLapMappingKey(trackName, carId)] = lapId
            prefs[REF_LAP_MAPPING_KEY] = encodeRefLapMapping(mapping)
        }
    }

    /**
     * Removes the entry for one track and car. The map is written back even when nothing was
     * removed, and undecodable JSON is replaced by an empty map.
     */
    suspend fun clearReferenceLap(trackName: String, carId: Int) {
        dataStore.edit { prefs ->
            val currentStr = prefs[REF_LAP_MAPPING_KEY]
            val mapping =
                currentStr?.let {
                    try {
                        decodeRefLapMapping(it).toMutableMap()
                    } catch (_: Exception) {
                        mutableMapOf()
                    }
                } ?: mutableMapOf()
            mapping.remove(refLapMappingKey(trackName, carId))
            prefs[REF_LAP_MAPPING_KEY] = encodeRefLapMapping(mapping)
        }
    }

    /**
     * Removes every track and car entry that points at lapId. Nothing is written when the key is
     * absent, the JSON cannot be decoded, or no entry matched.
     */
    suspend fun clearReferenceLapById(lapId: Long) {
        dataStore.edit { prefs ->
            val currentStr = prefs[REF_LAP_MAPPING_KEY] ?: return@edit
            val mapping = try {
                decodeRefLapMapping(currentStr).toMutableMap()
            } catch (_: Exception) {
                return@edit
            }
            val filtered = mapping.filterValues { it != lapId }
            // Comparing sizes shows whether any entry was filtered out, and skips the write when
            // none was.
            if (filtered.size != mapping.size) {
                prefs[REF_LAP_MAPPING_KEY] = encodeRefLapMapping(filtered)
            }
        }
    }

    suspend fun savePerfectTiresScale(scale: Float) {
        dataStore.edit { prefs -> prefs[PERFECT_TIRES_SCALE_KEY] = scale }
    }

    fun getPerfectTiresScale(): Float =
        runBlocking { dataStore.data.map { it[PERFECT_TIRES_SCALE_KEY] ?: 1.0f }.first() }

    /**
     * Launches the suspend save without waiting, so a getPerfectTiresScale call right afterwards
     * may still return the previous value. The other Async savers below behave the same way.
     */
    fun savePerfectTiresScaleAsync(scale: Float) {
        kotlinx.coroutines.GlobalScope.launch { savePerfectTiresScale(scale) }
    }

    suspend fun savePerfectTiresFontScale(scale: Float) {
        dataStore.edit { prefs -> prefs[PERFECT_TIRES_FONT_SCALE_KEY] = scale }
    }

    fun getPerfectTiresFontScale(): Float =
        runBlocking { dataStore.data.map { it[PERFECT_TIRES_FONT_SCALE_KEY] ?: 1.0f }.first() }

    fun savePerfectTiresFontScaleAsync(scale: Float) {
        kotlinx.coroutines.GlobalScope.launch { savePerfectTiresFontScale(scale) }
    }

    suspend fun savePerfectTiresHGap(gap: Float) {
        dataStore.edit { prefs -> prefs[PERFECT_TIRES_H_GAP_KEY] = gap }
    }

    fun getPerfectTiresHGap(): Float =
        runBlocking { dataStore.data.map { it[PERFECT_TIRES_H_GAP_KEY] ?: 0.0f }.first() }

    fun savePerfectTiresHGapAsync(gap: Float) {
        kotlinx.coroutines.GlobalScope.launch { savePerfectTiresHGap(gap) }
    }

    suspend fun savePerfectTiresVGap(gap: Float) {
        dataStore.edit { prefs -> prefs[PERFECT_TIRES_V_GAP_KEY] = gap }
    }

    fun getPerfectTiresVGap(): Float =
        runBlocking { dataStore.data.map { it[PERFECT_TIRES_V_GAP_KEY] ?: 0.0f }.first() }

    fun savePerfectTiresVGapAsync(gap: Float) {
        kotlinx.coroutines.GlobalScope.launch { savePerfectTiresVGap(gap) }
    }

    // --- HELPER FUNCTIONS ---

    fun formatSpeed(speedKmh: Float, system: MeasurementSystem): String {
        // Truncates rather than rounds. 0.621371 is miles per kilometre, so 100 km/h converts to
        // 62.1371 and shows as "62 mph".
        return if (system == MeasurementSystem.METRIC) {
            "${speedKmh.toInt()} km/h"
        } else {
            val speedMph = speedKmh * 0.621371f
            "${speedMph.toInt()} mph"
        }
    }

    fun getSpeedValue(speedKmh: Float, system: MeasurementSystem): Int {
        // Same conversion and truncation as formatSpeed, without the unit.
        return if (system == MeasurementSystem.METRIC) speedKmh.toInt() else (speedKmh * 0.621371f).toInt()
    }

    fun getSpeedUnit(system: MeasurementSystem): String {
        return if (system == MeasurementSystem.METRIC) "km/h" else "mph"
    }

    /**
     * Values of 1000 units or more switch to thousands, with the number text cut to six
     * characters. For example, 1,500,000 m is 1500 km and shows as "1.5k km", while 12,345 m shows
     * as "12 km".
     */
    fun formatDistance(distanceMeters: Long, system: MeasurementSystem): String {
        return if (system == MeasurementSystem.METRIC) {
            val km = distanceMeters / 1000.0
            if (km >= 1000.0) "${(km / 1000.0).toString().take(6)}k km"
            else "${km.toInt()} km"
        } else {
            // Miles are kilometres times 0.621371, then follow the same thousands rule as the
            // metric branch.
            val miles = (distanceMeters / 1000.0) * 0.621371
            if (miles >= 1000.0) "${(miles / 1000.0).toString().take(6)}k mi"
            else "${miles.toInt()} mi"
        }
    }

    /**
     * One decimal, truncated by formatFloatLocal. At 0.264172 US gallons per litre, 50 L is
     * 13.2086 gallons and shows as "13.2 gal".
     */
    fun formatFuel(liters: Float, system: MeasurementSystem): String {
        return if (system == MeasurementSystem.METRIC) {
            "${formatFloatLocal(liters, 1)}L"
        } else {
            val gallons = liters * 0.264172f
            "${formatFloatLocal(gallons, 1)} gal"
        }
    }

    /**
     * Two decimals, truncated: 3.456 L shows as "3.45L".
     */
    fun formatFuelPerLap(liters: Float, system: MeasurementSystem): String {
        return if (system == MeasurementSystem.METRIC) {
            "${formatFloatLocal(liters, 2)}L"
        } else {
            val gallons = liters * 0.264172f
            "${formatFloatLocal(gallons, 2)} gal"
        }
    }

    // Truncates to the given number of decimals and pads with zeros
    private fun formatFloatLocal(value: Float, decimals: Int): String {
        // Only 1, 2 and 3 decimals have their own factor; any other count uses 10.
        val factor = when (decimals) {
            1 -> 10.0f
            2 -> 100.0f
            3 -> 1000.0f
            else -> 10.0f
        }
        // toInt drops the fraction toward zero, so with one decimal 2.57 gives 2.5 and -1.27 gives
        // -1.2.
        val rounded = (value * factor).toInt() / factor
        val str = rounded.toString()
        if (decimals > 0) {
            // Pads or trims the text after the point to exactly the requested number of digits.
            // For example, 2.5 with two decimals becomes "2.50".
            val parts = str.split(".")
            if (parts.size == 1) {
                return str + "." + "0".repeat(decimals)
            }
            val decimalPart = parts[1]
            if (decimalPart.length < decimals) {
                return str + "0".repeat(decimals - decimalPart.length)
            }
            // Float division can leave extra digits, and these are cut rather than rounded.
            if (decimalPart.length > decimals) {
                return parts[0] + "." + decimalPart.take(decimals)
            }
        }
        return str
    }
    
    /**
     * Only text in exact YYYY-MM-DD shape is rearranged. METRIC returns DD-MM-YYYY, any other
     * system returns the parts in their original order, and other input comes back as given.
     */
    fun formatDate(dateStr: String, system: MeasurementSystem): String {
        // Assuming dateStr is ISO YYYY-MM-DD
        if (dateStr.length == 10 && dateStr[4] == '-' && dateStr[7] == '-') {
            val parts = dateStr.split("-")
            if (parts.size == 3) {
                return if (system == MeasurementSystem.METRIC) "${parts[2]}-${parts[1]}-${parts[0]}"
                else "${parts[0]}-${parts[1]}-${parts[2]}"
            }
        }
        return dateStr
    }

    // --- TEST GROUP FEATURE TOGGLE ENGINE ---

    fun getTestGroupActive(): Boolean = runBlocking { dataStore.data.map { it[TEST_GROUP_ACTIVE_KEY] ?: false }.first() }

    /**
     * Starts a new coroutine on Dispatchers.Default and returns before the write finishes.
     */
    fun saveTestGroupActiveAsync(active: Boolean) {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default).launch {
            saveTestGroupActive(active)
        }
    }

    suspend fun saveTestGroupActive(active: Boolean) {
        dataStore.edit { prefs -> prefs[TEST_GROUP_ACTIVE_KEY] = active }
    }

    // Override accessors delegate to the test group flag
    fun getTestGroupOverride(): Boolean = getTestGroupActive()

    suspend fun saveTestGroupOverride(enabled: Boolean) {
        saveTestGroupActive(enabled)
    }

    /**
     * Expression body that passes straight through to saveTestGroupActiveAsync.
     */
    fun saveTestGroupOverrideAsync(enabled: Boolean) = saveTestGroupActiveAsync(enabled)

    /**
     * Defaults to false when the key was never written. testGroupOverrideFlow is this same flow
     * instance.
     */
    val testGroupActiveFlow: Flow<Boolean> =
        dataStore.data.map { it[TEST_GROUP_ACTIVE_KEY] ?: false }

    val testGroupOverrideFlow: Flow<Boolean> = testGroupActiveFlow

    /**
     * Null until setLastDismissedUpdateVersion stores a version string.
     */
    fun getLastDismissedUpdateVersion(): String? =
        runBlocking { dataStore.data.map { it[LAST_DISMISSED_UPDATE_VERSION_KEY] }.first() }

    /**
     * Overwrites any earlier value, so only the most recent dismissal is kept.
     */
    suspend fun setLastDismissedUpdateVersion(version: String) {
        dataStore.edit { prefs -> prefs[LAST_DISMISSED_UPDATE_VERSION_KEY] = version }
    }

    /**
     * Wall-clock time, used for preset ids, preset timestamps and share target lastUsed values.
     */
    private fun currentEpochMs(): Long = System.currentTimeMillis()

    /**
     * Joins with an underscore and no escaping, so "Track A" and 12 give "Track A_12".
     */
    private fun refLapMappingKey(trackName: String, carId: Int): String = "${trackName}_$carId"

    /**
     * Throws on malformed JSON; each caller catches the error and picks its own fallback.
     */
    private fun decodeRefLapMapping(json: String): Map<String, Long> = Json.decodeFromString(json)

    private fun encodeRefLapMapping(mapping: Map<String, Long>): String = Json.encodeToString(mapping)

    /**
     * Null input or any decode failure yields an empty list, so callers never need to catch. The
     * replay decoder below follows the same pattern.
     */
    private fun decodeSavedDashboardLayouts(json: String?): List<SavedDashboardLayout> =
        json?.let { runCatching { Json.decodeFromString<List<SavedDashboardLayout>>(it) }.getOrNull() }.orEmpty()

    private fun encodeSavedDashboardLayouts(layouts: List<SavedDashboardLayout>): String = Json.encodeToString(layouts)

    private fun decodeSavedReplayLayouts(json: String?): List<SavedReplayLayout> =
        json?.let { runCatching { Json.decodeFromString<List<SavedReplayLayout>>(it) }.getOrNull() }.orEmpty()

    private fun encodeSavedReplayLayouts(layouts: List<SavedReplayLayout>): String = Json.encodeToString(layouts)

    /**
     * Same empty-list fallback for share targets. recordDiscordShareTarget relies on it when the
     * stored text is missing or corrupt.
     */
    private fun decodeDiscordShareTargets(json: String?): List<DiscordShareTarget> =
        json?.let { runCatching { Json.decodeFromString<List<DiscordShareTarget>>(it) }.getOrNull() }.orEmpty()

    private fun encodeDiscordShareTargets(targets: List<DiscordShareTarget>): String = Json.encodeToString(targets)
}
