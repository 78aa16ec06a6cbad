/*
 * Stores the app's user settings in one Preferences DataStore and formats telemetry values for
 * display. Most settings follow one pattern: a typed key, a Flow that maps each store snapshot to
 * the value (or a default when the key is absent), a suspend save that writes through `edit`, and
 * for some settings a blocking getter that reads the first snapshot. Lists, presets and the
 * reference-lap map are stored as JSON strings. Each of their flows and read-modify-write edits
 * falls back to a default or empty value when decoding fails. The dev-mode flag lives only in
 * memory, and the speed, distance, fuel and date formatters switch on `MeasurementSystem`.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.garnonex.pitcrewhub.telemetry.view.DashboardCardTheme
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object SettingsManager {
    /**
     * Kotlin runs an object's property initializers top to bottom, and every flow below reads this
     * field, so it must stay the first property declared.
     */
    private val dataStore: DataStore<Preferences> = getDataStore()

    /**
     * Caps only the creation of new presets in `saveDashboardPreset`; replacing an existing preset
     * is allowed even when the list is full.
     */
    const val MAX_SAVED_DASHBOARD_PRESETS = 5

    private val MEASUREMENT_SYSTEM_KEY = stringPreferencesKey("measurement_system")
    private val DASHBOARD_LAYOUT_MODE_KEY = stringPreferencesKey("dashboard_layout_mode")
    private val SAVED_DASHBOARD_LAYOUTS_KEY = stringPreferencesKey("saved_dashboard_layouts")
    private val TELEMETRY_LAYOUT_KEY = stringPreferencesKey("telemetry_layout")
    private val REPLAY_LAYOUT_KEY = stringPreferencesKey("replay_layout")
    private val TELEMETRY_FREQUENCY_KEY = stringPreferencesKey("telemetry_frequency")
    private val SHIFT_TONE_ENABLED_KEY = booleanPreferencesKey("shift_tone_enabled")
    private val SHIFT_TONE_OFFSET_INT_KEY = intPreferencesKey("shift_tone_offset_percentage")
    /**
     * The shift-tone offset flow and its save both use this float key.
     */
    private val SHIFT_TONE_OFFSET_FLOAT_KEY = floatPreferencesKey("shift_tone_offset_percentage_float")
    private val TRACK_MAPPING_MODE_ENABLED_KEY = booleanPreferencesKey("track_mapping_mode_enabled_v4")
    private val SAVE_LAP_HISTORY_ENABLED_KEY = booleanPreferencesKey("save_lap_history_enabled")
    private val FAIL_FAST_RESOLUTION_ENABLED_KEY = booleanPreferencesKey("fail_fast_resolution_enabled")
    private val WELCOME_MESSAGE_ENABLED_KEY = booleanPreferencesKey("welcome_message_enabled")
    private val DESKTOP_START_FULLSCREEN_KEY = booleanPreferencesKey("desktop_start_fullscreen")
    private val PURE_BLACK_CARDS_BACKGROUND_KEY = booleanPreferencesKey("pure_black_cards_background")
    private val DASHBOARD_CARD_THEME_KEY = stringPreferencesKey("dashboard_card_theme")
    private val UNC_MODE_ENABLED_KEY = booleanPreferencesKey("unc_mode_enabled")
    private val PLAYSTATION_IP_KEY = stringPreferencesKey("playstation_ip")
    private val LAST_DISCOVERED_IP_KEY = stringPreferencesKey("last_discovered_ps_ip")
    private val PERSIST_DELTA_ACROSS_PITS_KEY = booleanPreferencesKey("persist_delta_across_pits")
    private val HIGH_PRECISION_DELTA_ENABLED_KEY = booleanPreferencesKey("high_precision_delta_enabled")
    private val CUSTOM_PORT_ENABLED_KEY = booleanPreferencesKey("custom_port_enabled")
    private val CUSTOM_PORT_VALUE_KEY = intPreferencesKey("custom_port_value")
    private val CREW_CHIEF_VOICE_ENGINE_KEY = stringPreferencesKey("crew_chief_voice_engine")
    private val CREW_CHIEF_VOICE_PACK_KEY = stringPreferencesKey("crew_chief_voice_pack")
    private val VOICE_KWS_THRESHOLD_KEY = floatPreferencesKey("voice_kws_threshold")
    private val PUSH_TO_PIT_CREW_ENABLED_KEY = booleanPreferencesKey("push_to_pit_crew_enabled")
    private val REF_LAP_BRAKE_BEEP_ENABLED_KEY = booleanPreferencesKey("ref_lap_brake_beep_enabled")
    private val REF_LAP_VOICE_CUES_ENABLED_KEY = booleanPreferencesKey("ref_lap_voice_cues_enabled")
    private val REF_LAP_BEEP_OFFSET_FLOAT_KEY = floatPreferencesKey("ref_lap_beep_offset_float")
    private val REF_LAP_MAPPING_KEY = stringPreferencesKey("ref_lap_mapping")
    private val PERFECT_TIRES_SCALE_KEY = floatPreferencesKey("perfect_tires_scale")
    private val PERFECT_TIRES_FONT_SCALE_KEY = floatPreferencesKey("perfect_tires_font_scale")
    private val PERFECT_TIRES_H_GAP_KEY = floatPreferencesKey("perfect_tires_h_gap")
    private val PERFECT_TIRES_V_GAP_KEY = floatPreferencesKey("perfect_tires_v_gap")

    // Discord voice settings
    private val DISCORD_VOICE_CHANNEL_ID_KEY = stringPreferencesKey("discord_voice_channel_id")
    private val DISCORD_VOICE_CHANNEL_NAME_KEY = stringPreferencesKey("discord_voice_channel_name")
    private val DISCORD_VOICE_GUILD_ID_KEY = stringPreferencesKey("discord_voice_guild_id")
    private val DISCORD_VOICE_GUILD_NAME_KEY = stringPreferencesKey("discord_voice_guild_name")
    private val DISCORD_VOICE_DELAY_KEY = floatPreferencesKey("discord_voice_delay")

    /**
     * Emits an empty string while no channel is saved. Unlike `getDiscordVoiceChannelId`, it never
     * emits null.
     */
    val discordVoiceChannelIdFlow: Flow<String> = dataStore.data.map { it[DISCORD_VOICE_CHANNEL_ID_KEY] ?: "" }
    val discordVoiceChannelNameFlow: Flow<String> = dataStore.data.map { it[DISCORD_VOICE_CHANNEL_NAME_KEY] ?: "" }
    val discordVoiceGuildIdFlow: Flow<String> = dataStore.data.map { it[DISCORD_VOICE_GUILD_ID_KEY] ?: "" }
    val discordVoiceGuildNameFlow: Flow<String> = dataStore.data.map { it[DISCORD_VOICE_GUILD_NAME_KEY] ?: "" }
    val discordVoiceDelayFlow: Flow<Float> = dataStore.data.map { it[DISCORD_VOICE_DELAY_KEY] ?: 0f }

    /**
     * Blocks the calling thread until the first snapshot is read. Returns null, not an empty
     * string, when no channel is saved.
     */
    fun getDiscordVoiceChannelId(): String? = runBlocking { dataStore.data.first()[DISCORD_VOICE_CHANNEL_ID_KEY] }
    /**
     * The delay is stored as a Float and truncated toward zero, so 250.9 gives 250. An unset delay
     * gives 0.
     */
    fun getDiscordVoiceDelayMs(): Long = runBlocking { (dataStore.data.first()[DISCORD_VOICE_DELAY_KEY] ?: 0f).toLong() }

    /**
     * Removes all four channel and guild keys in one transaction, so observers never see a partial
     * identity. The voice delay is kept.
     */
    suspend fun clearDiscordVoiceConnection() {
        dataStore.edit {
            it.remove(DISCORD_VOICE_CHANNEL_ID_KEY)
            it.remove(DISCORD_VOICE_CHANNEL_NAME_KEY)
            it.remove(DISCORD_VOICE_GUILD_ID_KEY)
            it.remove(DISCORD_VOICE_GUILD_NAME_KEY)
        }
    }

    /**
     * A null channelId clears the whole connection. Otherwise the id is always written, and the
     * name and guild fields are overwritten only when non-null. Saving ("42", null, "G") keeps the
     * previously stored channel name beside the new id.
     */
    suspend fun saveDiscordVoiceChannel(channelId: String?, channelName: String?, guildName: String?, guildId: String? = null) {
        if (channelId == null) {
            clearDiscordVoiceConnection()
        } else {
            dataStore.edit {
                it[DISCORD_VOICE_CHANNEL_ID_KEY] = channelId
                if (channelName != null) it[DISCORD_VOICE_CHANNEL_NAME_KEY] = channelName
                if (guildName != null) it[DISCORD_VOICE_GUILD_NAME_KEY] = guildName
                if (guildId != null) it[DISCORD_VOICE_GUILD_ID_KEY] = guildId
            }
        }
    }

    suspend fun saveDiscordVoiceDelay(delay: Float) {
        dataStore.edit { it[DISCORD_VOICE_DELAY_KEY] = delay }
    }
    private val TEST_GROUP_ACTIVE_KEY = booleanPreferencesKey("test_group_features_active")
    private val TEST_GROUP_OVERRIDE_ENABLED_KEY = booleanPreferencesKey("test_group_override_enabled")

    // ── Dev Mode Flow ──────────────────────────────────────────────────────────
    // In-memory only (not persisted to DataStore); resets on every app restart.
    private val _devModeUnlockedFlow = MutableStateFlow(false)
    /**
     * Read-only view of the in-memory flag; only `setDevModeUnlocked` changes it.
     */
    val devModeUnlockedFlow: StateFlow<Boolean> = _devModeUnlockedFlow

    fun isDevModeUnlocked(): Boolean = _devModeUnlockedFlow.value

    fun setDevModeUnlocked(unlocked: Boolean) {
        _devModeUnlockedFlow.value = unlocked
    }

    /**
     * Blocks the calling thread until DataStore yields its first snapshot. Returns false when the
     * key was never written.
     */
    fun getTestGroupActive(): Boolean = runBlocking {
        dataStore.data.first()[TEST_GROUP_ACTIVE_KEY] ?: false
    }

    suspend fun saveTestGroupActive(active: Boolean) {
        dataStore.edit { it[TEST_GROUP_ACTIVE_KEY] = active }
    }

    /**
     * Fire-and-forget: a new scope is created for each call and the function returns before the
     * write happens, so callers cannot wait for it or see its errors.
     */
    fun saveTestGroupActiveAsync(active: Boolean) {
        CoroutineScope(Dispatchers.Default).launch { 
            saveTestGroupActive(active)
        }
    }

    // Aliases for the test group flag
    val testGroupOverrideFlow: Flow<Boolean>
        get() = testGroupActiveFlow
    /**
     * These aliases delegate to the test-group-active key, so "override" and "active" are one
     * stored value.
     */
    fun getTestGroupOverride(): Boolean = getTestGroupActive()
    suspend fun saveTestGroupOverride(enabled: Boolean) = saveTestGroupActive(enabled)
    fun saveTestGroupOverrideAsync(enabled: Boolean) = saveTestGroupActiveAsync(enabled)
    /**
     * The count and date are saved together by `saveDailyStintInfo` and read back as a pair by
     * `getDailyStintInfo`.
     */
    private val DAILY_STINT_COUNT_KEY = intPreferencesKey("daily_stint_count")
    private val DAILY_STINT_DATE_KEY = stringPreferencesKey("daily_stint_date")

    /**
     * A grid of three rows with three card ids each. It is served as the default only on devices
     * where `defaultTelemetryLayoutForPlatform` does not pick the phone layout.
     */
    val defaultTelemetryLayout = listOf(
        listOf("speed", "session_stats", "fuel"),
        listOf("gear", "lap_history", "tires"),
        listOf("timeline", "engine_temps", "inputs")
    )
    
    /**
     * Five replay card ids in one list. Also returned only when `defaultReplayLayoutForPlatform`
     * does not pick the phone layout.
     */
    val defaultReplayLayout = listOf("track_map", "gear", "steering_wheel", "tires", "timeline")

    /**
     * A stored name that no longer matches an enum constant makes `valueOf` throw. `runCatching`
     * turns that into null, which then falls back to METRIC.
     */
    val measurementSystemFlow: Flow<MeasurementSystem> = dataStore.data.map { prefs ->
        prefs[MEASUREMENT_SYSTEM_KEY]
            ?.let { name -> runCatching { MeasurementSystem.valueOf(name) }.getOrNull() }
            ?: MeasurementSystem.METRIC
    }
    /**
     * Malformed JSON yields the platform default for that emission, but the bad stored string
     * stays in place until a new layout is saved.
     */
    val telemetryLayoutFlow: Flow<List<List<String>>> = dataStore.data.map { prefs ->
        prefs[TELEMETRY_LAYOUT_KEY]
            ?.let { raw -> runCatching { Json.decodeFromString<List<List<String>>>(raw) }.getOrNull() }
            ?: defaultTelemetryLayoutForPlatform
    }
    val replayLayoutFlow: Flow<List<String>> = dataStore.data.map { prefs ->
        prefs[REPLAY_LAYOUT_KEY]
            ?.let { raw -> runCatching { Json.decodeFromString<List<String>>(raw) }.getOrNull() }
            ?: defaultReplayLayoutForPlatform
    }

    /**
     * An unset or unknown name falls back to the first constant in `TelemetryFrequency`'s
     * declaration order.
     */
    val telemetryFrequencyFlow: Flow<TelemetryFrequency> = dataStore.data.map { prefs ->
        val stored = prefs[TELEMETRY_FREQUENCY_KEY]
        TelemetryFrequency.values().firstOrNull { it.name == stored } ?: TelemetryFrequency.values().first()
    }

    val shiftToneEnabledFlow: Flow<Boolean> = dataStore.data.map { it[SHIFT_TONE_ENABLED_KEY] ?: false }
    val shiftToneOffsetPercentageFlow: Flow<Float> = dataStore.data.map { it[SHIFT_TONE_OFFSET_FLOAT_KEY] ?: 0f }
    val trackMappingModeEnabledFlow: Flow<Boolean> = dataStore.data.map { it[TRACK_MAPPING_MODE_ENABLED_KEY] ?: false }
    val saveLapHistoryEnabledFlow: Flow<Boolean> = dataStore.data.map { it[SAVE_LAP_HISTORY_ENABLED_KEY] ?: false }
    val failFastResolutionEnabledFlow: Flow<Boolean> = dataStore.data.map { it[FAIL_FAST_RESOLUTION_ENABLED_KEY] ?: false }
    val welcomeMessageEnabledFlow: Flow<Boolean> = dataStore.data.map { it[WELCOME_MESSAGE_ENABLED_KEY] ?: false }
    val desktopStartFullscreenFlow: Flow<Boolean> = dataStore.data.map { it[DESKTOP_START_FULLSCREEN_KEY] ?: false }
    val pureBlackCardsBackgroundFlow: Flow<Boolean> = dataStore.data.map { it[PURE_BLACK_CARDS_BACKGROUND_KEY] ?: false }
    /**
     * The raw stored name, which may be null, is handed to `DashboardCardTheme.fromName`, and that
     * function decides the fallback.
     */
    val dashboardCardThemeFlow: Flow<DashboardCardTheme> = dataStore.data.map { DashboardCardTheme.fromName(it[DASHBOARD_CARD_THEME_KEY]) }
    val uncModeFlow: Flow<Boolean> = dataStore.data.map { it[UNC_MODE_ENABLED_KEY] ?: false }
    val playstationIpFlow: Flow<String> = dataStore.data.map { it[PLAYSTATION_IP_KEY] ?: "" }
    val lastDiscoveredIpFlow: Flow<String> = dataStore.data.map { it[LAST_DISCOVERED_IP_KEY] ?: "" }
    val customPortEnabledFlow: Flow<Boolean> = dataStore.data.map { it[CUSTOM_PORT_ENABLED_KEY] ?: false }
    /**
     * Emits 0 until a port is saved; the enabled flag is a separate key.
     */
    val customPortValueFlow: Flow<Int> = dataStore.data.map { it[CUSTOM_PORT_VALUE_KEY] ?: 0 }
    val persistDeltaAcrossPitsFlow: Flow<Boolean> = dataStore.data.map { it[PERSIST_DELTA_ACROSS_PITS_KEY] ?: false }
    val highPrecisionDeltaEnabledFlow: Flow<Boolean> = dataStore.data.map { it[HIGH_PRECISION_DELTA_ENABLED_KEY] ?: false }
    val crewChiefVoiceEngineFlow: Flow<String> = dataStore.data.map { it[CREW_CHIEF_VOICE_ENGINE_KEY] ?: "" }
    val crewChiefVoicePackFlow: Flow<String> = dataStore.data.map { it[CREW_CHIEF_VOICE_PACK_KEY] ?: "" }
    val voiceKwsThresholdFlow: Flow<Float> = dataStore.data.map { it[VOICE_KWS_THRESHOLD_KEY] ?: 0f }
    val pushToPitCrewEnabledFlow: Flow<Boolean> = dataStore.data.map { it[PUSH_TO_PIT_CREW_ENABLED_KEY] ?: false }
    /**
     * An unset or unrecognised mode name falls back to ROWS, the same default
     * `restoreDashboardPreset` uses.
     */
    val dashboardLayoutModeFlow: Flow<DashboardLayoutMode> = dataStore.data.map { prefs ->
        val stored = prefs[DASHBOARD_LAYOUT_MODE_KEY]
        DashboardLayoutMode.values().firstOrNull { it.name == stored } ?: DashboardLayoutMode.ROWS
    }
    /**
     * Both a missing key and undecodable JSON produce an empty preset list.
     */
    val savedDashboardLayoutsFlow: Flow<List<SavedDashboardLayout>> = dataStore.data.map { prefs ->
        prefs[SAVED_DASHBOARD_LAYOUTS_KEY]
            ?.let { raw -> runCatching { Json.decodeFromString<List<SavedDashboardLayout>>(raw) }.getOrNull() }
            .orEmpty()
    }

    val refLapBrakeBeepEnabledFlow: Flow<Boolean> = dataStore.data.map { it[REF_LAP_BRAKE_BEEP_ENABLED_KEY] ?: false }
    val refLapVoiceCuesEnabledFlow: Flow<Boolean> = dataStore.data.map { it[REF_LAP_VOICE_CUES_ENABLED_KEY] ?: false }
    val refLapBeepOffsetFloatFlow: Flow<Float> = dataStore.data.map { it[REF_LAP_BEEP_OFFSET_FLOAT_KEY] ?: 0f }
    /**
     * Map keys are built as "<trackName>_<carId>" by `setReferenceLap`, and values are lap ids. A
     * missing key or bad JSON gives an empty map.
     */
    val refLapMappingFlow: Flow<Map<String, Long>> = dataStore.data.map { prefs ->
        prefs[REF_LAP_MAPPING_KEY]
            ?.let { raw -> runCatching { Json.decodeFromString<Map<String, Long>>(raw) }.getOrNull() }
            .orEmpty()
    }
    /**
     * These four layout values default to 0f when unset, and their blocking getters below use the
     * same default.
     */
    val perfectTiresScaleFlow: Flow<Float> = dataStore.data.map { it[PERFECT_TIRES_SCALE_KEY] ?: 0f }
    val perfectTiresFontScaleFlow: Flow<Float> = dataStore.data.map { it[PERFECT_TIRES_FONT_SCALE_KEY] ?: 0f }
    val perfectTiresHGapFlow: Flow<Float> = dataStore.data.map { it[PERFECT_TIRES_H_GAP_KEY] ?: 0f }
    val perfectTiresVGapFlow: Flow<Float> = dataStore.data.map { it[PERFECT_TIRES_V_GAP_KEY] ?: 0f }

    /**
     * Shared by `testGroupOverrideFlow`. That getter reads this property only when it is accessed,
     * so declaring this property later in the file is fine.
     */
    val testGroupActiveFlow: Flow<Boolean> = dataStore.data.map { it[TEST_GROUP_ACTIVE_KEY] ?: false }

    /**
     * Recomputed on every access. A mobile platform that is not a tablet gets a single row with
     * speed and fuel; every other device gets the three-row grid.
     */
    val defaultTelemetryLayoutForPlatform: List<List<String>>
        get() = if (isMobilePlatform() && !isTabletDevice()) {
            listOf(listOf("speed", "fuel"))
        } else {
            defaultTelemetryLayout
        }

    /**
     * Returns (0, "") when neither key has been saved yet.
     */
    fun getDailyStintInfo(): Pair<Int, String> = runBlocking {
        val prefs = dataStore.data.first()
        Pair(
            prefs[DAILY_STINT_COUNT_KEY] ?: 0,
            prefs[DAILY_STINT_DATE_KEY] ?: ""
        )
    }

    /**
     * Both keys are written in one transaction, so the count and the date it belongs to are always
     * updated together.
     */
    suspend fun saveDailyStintInfo(count: Int, dateStr: String) {
        dataStore.edit {
            it[DAILY_STINT_COUNT_KEY] = count
            it[DAILY_STINT_DATE_KEY] = dateStr
        }
    }

    /**
     * Same device test as the telemetry default: a phone gets only track map and gear, and every
     * other device gets the five-card list.
     */
    val defaultReplayLayoutForPlatform: List<String>
        get() = if (isMobilePlatform() && !isTabletDevice()) {
            listOf("track_map", "gear")
        } else {
            defaultReplayLayout
        }

    suspend fun saveShiftToneEnabled(enabled: Boolean) {
        dataStore.edit { it[SHIFT_TONE_ENABLED_KEY] = enabled }
    }

    suspend fun saveShiftToneOffsetPercentage(percentage: Float) {
        dataStore.edit { it[SHIFT_TONE_OFFSET_FLOAT_KEY] = percentage }
    }

    suspend fun saveTrackMappingModeEnabled(enabled: Boolean) {
        dataStore.edit { it[TRACK_MAPPING_MODE_ENABLED_KEY] = enabled }
    }

    suspend fun saveLapHistoryEnabled(enabled: Boolean) {
        dataStore.edit { it[SAVE_LAP_HISTORY_ENABLED_KEY] = enabled }
    }

    suspend fun saveFailFastResolutionEnabled(enabled: Boolean) {
        dataStore.edit { it[FAIL_FAST_RESOLUTION_ENABLED_KEY] = enabled }
    }

    suspend fun saveWelcomeMessageEnabled(enabled: Boolean) {
        dataStore.edit { it[WELCOME_MESSAGE_ENABLED_KEY] = enabled }
    }

    suspend fun saveDesktopStartFullscreen(enabled: Boolean) {
        dataStore.edit { it[DESKTOP_START_FULLSCREEN_KEY] = enabled }
    }

    suspend fun savePureBlackCardsBackground(enabled: Boolean) {
        dataStore.edit { it[PURE_BLACK_CARDS_BACKGROUND_KEY] = enabled }
    }

    suspend fun saveDashboardCardTheme(theme: DashboardCardTheme) {
        dataStore.edit { it[DASHBOARD_CARD_THEME_KEY] = theme.name }
    }

    suspend fun saveUncMode(enabled: Boolean) {
        dataStore.edit { it[UNC_MODE_ENABLED_KEY] = enabled }
    }

    suspend fun savePlaystationIp(ip: String) {
        dataStore.edit { it[PLAYSTATION_IP_KEY] = ip }
    }

    suspend fun saveLastDiscoveredIp(ip: String) {
        dataStore.edit { it[LAST_DISCOVERED_IP_KEY] = ip }
    }

    suspend fun saveCustomPortEnabled(enabled: Boolean) {
        dataStore.edit { it[CUSTOM_PORT_ENABLED_KEY] = enabled }
    }

    suspend fun saveCustomPortValue(port: Int) {
        dataStore.edit { it[CUSTOM_PORT_VALUE_KEY] = port }
    }

    suspend fun savePersistDeltaAcrossPits(enabled: Boolean) {
        dataStore.edit { it[PERSIST_DELTA_ACROSS_PITS_KEY] = enabled }
    }

    suspend fun saveHighPrecisionDeltaEnabled(enabled: Boolean) {
        dataStore.edit { it[HIGH_PRECISION_DELTA_ENABLED_KEY] = enabled }
    }

    suspend fun saveCrewChiefVoiceEngine(engine: String) {
        dataStore.edit { it[CREW_CHIEF_VOICE_ENGINE_KEY] = engine }
    }

    suspend fun saveCrewChiefVoicePack(pack: String) {
        dataStore.edit { it[CREW_CHIEF_VOICE_PACK_KEY] = pack }
    }

    suspend fun saveVoiceKwsThreshold(threshold: Float) {
        dataStore.edit { it[VOICE_KWS_THRESHOLD_KEY] = threshold }
    }

    fun getVoiceKwsThreshold(): Float = runBlocking {
        dataStore.data.first()[VOICE_KWS_THRESHOLD_KEY] ?: 0f
    }

    fun getCrewChiefVoiceEngine(): String = runBlocking {
        dataStore.data.first()[CREW_CHIEF_VOICE_ENGINE_KEY] ?: ""
    }

    fun getCrewChiefVoicePack(): String = runBlocking {
        dataStore.data.first()[CREW_CHIEF_VOICE_PACK_KEY] ?: ""
    }

    suspend fun savePushToPitCrewEnabled(enabled: Boolean) {
        dataStore.edit { it[PUSH_TO_PIT_CREW_ENABLED_KEY] = enabled }
    }

    fun getPushToPitCrewEnabled(): Boolean = runBlocking {
        dataStore.data.first()[PUSH_TO_PIT_CREW_ENABLED_KEY] ?: false
    }

    suspend fun saveDashboardLayoutMode(mode: DashboardLayoutMode) {
        dataStore.edit { it[DASHBOARD_LAYOUT_MODE_KEY] = mode.name }
    }

    /**
     * Returns true only when the preset was written. Example: the name "  My Layout  " is trimmed
     * to "My Layout" (at most 24 characters). A name that is blank after trimming returns false
     * without touching the store.
     */
    suspend fun saveDashboardPreset(
        name: String,
        layout: List<List<String>>,
        mode: DashboardLayoutMode,
        overwriteId: String? = null
    ): Boolean {
        val trimmedName = name.trim().take(24)
        if (trimmedName.isBlank()) return false

        // `edit` returns the new preferences, not the lambda's result, so the outcome is recorded
        // in this captured variable.
        var success = false
        dataStore.edit { prefs ->
            val presets = prefs[SAVED_DASHBOARD_LAYOUTS_KEY]
                ?.let { raw -> runCatching { Json.decodeFromString<List<SavedDashboardLayout>>(raw) }.getOrNull() }
                .orEmpty()
            // A new random id is used only when overwriteId is null. An overwriteId that matches
            // no preset keeps that id and is added as a new entry if there is room.
            val preset = SavedDashboardLayout(
                overwriteId ?: UUID.randomUUID().toString(),
                trimmedName,
                layout,
                mode.name
            )
            // Overwriting an existing preset is always allowed; new ones only below the limit.
            val updated = when {
                // With 5 presets stored: a matching overwriteId replaces that entry in its
                // original position; with no match, size 5 is not below the limit, so the result
                // is null.
                overwriteId != null && presets.any { it.id == overwriteId } ->
                    presets.map { if (it.id == overwriteId) preset else it }
                presets.size < MAX_SAVED_DASHBOARD_PRESETS -> presets + preset
                else -> null
            }
            // On null the key is left unchanged and the function returns false.
            if (updated != null) {
                prefs[SAVED_DASHBOARD_LAYOUTS_KEY] = Json.encodeToString(updated)
                success = true
            }
        }
        return success
    }

    /**
     * Always rewrites the key. An unknown id leaves the list as it was, and stored JSON that fails
     * to decode is replaced by an empty list.
     */
    suspend fun deleteDashboardPreset(id: String) {
        dataStore.edit { prefs ->
            val presets = prefs[SAVED_DASHBOARD_LAYOUTS_KEY]
                ?.let { raw -> runCatching { Json.decodeFromString<List<SavedDashboardLayout>>(raw) }.getOrNull() }
                .orEmpty()
            prefs[SAVED_DASHBOARD_LAYOUTS_KEY] = Json.encodeToString(presets.filter { it.id != id })
        }
    }

    /**
     * Runs two separate edits, layout first and then mode. Observers can therefore see the new
     * layout briefly paired with the old mode.
     */
    suspend fun restoreDashboardPreset(preset: SavedDashboardLayout) {
        saveTelemetryLayout(preset.layout)
        // A stored mode name that no longer matches an enum constant restores ROWS instead of
        // throwing.
        val mode = try {
            DashboardLayoutMode.valueOf(preset.layoutMode)
        } catch (_: Exception) {
            DashboardLayoutMode.ROWS
        }
        saveDashboardLayoutMode(mode)
    }

    suspend fun saveRefLapBrakeBeepEnabled(enabled: Boolean) {
        dataStore.edit { it[REF_LAP_BRAKE_BEEP_ENABLED_KEY] = enabled }
    }

    suspend fun saveRefLapVoiceCuesEnabled(enabled: Boolean) {
        dataStore.edit { it[REF_LAP_VOICE_CUES_ENABLED_KEY] = enabled }
    }

    suspend fun saveRefLapBeepOffsetFloat(percentage: Float) {
        dataStore.edit { it[REF_LAP_BEEP_OFFSET_FLOAT_KEY] = percentage }
    }

    // Reference laps are keyed by track name and car id.
    suspend fun setReferenceLap(trackName: String, carId: Int, lapId: Long) {
        dataStore.edit { prefs ->
            val mapping = prefs[REF_LAP_MAPPING_KEY]
                ?.let { raw -> runCatching { Json.decodeFromString<Map<String, Long>>(raw) }.getOrNull() }
                .orEmpty()
            // Decoding, adding and encoding happen inside one edit, so concurrent updates to other
            // entries are not lost.
            prefs[REF_LAP_MAPPING_KEY] = Json.encodeToString(mapping + ("${trackName}_$carId" to lapId))
        }
    }

    suspend fun clearReferenceLap(trackName: String, carId: Int) {
        dataStore.edit { prefs ->
            val mapping = prefs[REF_LAP_MAPPING_KEY]
                ?.let { raw -> runCatching { Json.decodeFromString<Map<String, Long>>(raw) }.getOrNull() }
                .orEmpty()
            // Removing a pair that is not present rewrites the map unchanged.
            prefs[REF_LAP_MAPPING_KEY] = Json.encodeToString(mapping - "${trackName}_$carId")
        }
    }

    suspend fun savePerfectTiresScale(scale: Float) {
        dataStore.edit { it[PERFECT_TIRES_SCALE_KEY] = scale }
    }

    fun getPerfectTiresScale(): Float = runBlocking {
        dataStore.data.first()[PERFECT_TIRES_SCALE_KEY] ?: 0f
    }

    /**
     * Launched in GlobalScope, so the write is not tied to any caller's lifecycle and the function
     * returns before it completes. The three sibling async savers below work the same way.
     */
    fun savePerfectTiresScaleAsync(scale: Float) {
        GlobalScope.launch { savePerfectTiresScale(scale) }
    }

    suspend fun savePerfectTiresFontScale(scale: Float) {
        dataStore.edit { it[PERFECT_TIRES_FONT_SCALE_KEY] = scale }
    }

    fun getPerfectTiresFontScale(): Float = runBlocking {
        dataStore.data.first()[PERFECT_TIRES_FONT_SCALE_KEY] ?: 0f
    }

    fun savePerfectTiresFontScaleAsync(scale: Float) {
        GlobalScope.launch { savePerfectTiresFontScale(scale) }
    }

    suspend fun savePerfectTiresHGap(gap: Float) {
        dataStore.edit { it[PERFECT_TIRES_H_GAP_KEY] = gap }
    }

    fun getPerfectTiresHGap(): Float = runBlocking {
        dataStore.data.first()[PERFECT_TIRES_H_GAP_KEY] ?: 0f
    }

    fun savePerfectTiresHGapAsync(gap: Float) {
        GlobalScope.launch { savePerfectTiresHGap(gap) }
    }

    suspend fun savePerfectTiresVGap(gap: Float) {
        dataStore.edit { it[PERFECT_TIRES_V_GAP_KEY] = gap }
    }

    fun getPerfectTiresVGap(): Float = runBlocking {
        dataStore.data.first()[PERFECT_TIRES_V_GAP_KEY] ?: 0f
    }

    fun savePerfectTiresVGapAsync(gap: Float) {
        GlobalScope.launch { savePerfectTiresVGap(gap) }
    }

    /**
     * Reads through `measurementSystemFlow`, so an unknown stored name also yields METRIC here.
     */
    fun getMeasurementSystem(): MeasurementSystem = runBlocking {
        measurementSystemFlow.first()
    }

    suspend fun saveMeasurementSystem(system: MeasurementSystem) {
        dataStore.edit { it[MEASUREMENT_SYSTEM_KEY] = system.name }
    }

    suspend fun saveTelemetryLayout(layout: List<List<String>>) {
        dataStore.edit { it[TELEMETRY_LAYOUT_KEY] = Json.encodeToString(layout) }
    }

    suspend fun saveReplayLayout(layout: List<String>) {
        dataStore.edit { it[REPLAY_LAYOUT_KEY] = Json.encodeToString(layout) }
    }

    suspend fun saveTelemetryFrequency(frequency: TelemetryFrequency) {
        dataStore.edit { it[TELEMETRY_FREQUENCY_KEY] = frequency.name }
    }

    /**
     * Truncates instead of rounding: 99.9 km/h shows "99 km/h", and 100 km/h becomes 62.1371,
     * which shows "62 mph".
     */
    fun formatSpeed(speedKmh: Float, system: MeasurementSystem): String {
        return if (system == MeasurementSystem.METRIC) {
            "${speedKmh.toInt()} km/h"
        } else {
            val mph = speedKmh * 0.621371f
            "${mph.toInt()} mph"
        }
    }

    /**
     * Same conversion and truncation as `formatSpeed`, without the unit text.
     */
    fun getSpeedValue(speedKmh: Float, system: MeasurementSystem): Int {
        return if (system == MeasurementSystem.METRIC) speedKmh.toInt() else (speedKmh * 0.621371f).toInt()
    }

    fun getSpeedUnit(system: MeasurementSystem): String {
        return if (system == MeasurementSystem.METRIC) "km/h" else "mph"
    }

    /**
     * Meters become kilometres (or miles via 0.621371). At 1000 or more, the value is divided by
     * 1000 and its text cut to 6 characters. Example: 2,000,000 m gives "2.0k km", or 1242.742 mi,
     * which becomes "1.2427k mi".
     */
    fun formatDistance(distanceMeters: Long, system: MeasurementSystem): String {
        return if (system == MeasurementSystem.METRIC) {
            val km = distanceMeters / 1000.0
            if (km >= 1000) {
               val megaKm = km / 1000.0
               "${megaKm.toString().take(6)}k km"
            } else {
               "${km.toInt()} km"
            }
        } else {
            val miles = (distanceMeters / 1000.0) * 0.621371
            if (miles >= 1000) {
               val megaMi = miles / 1000.0
               "${megaMi.toString().take(6)}k mi"
            } else {
               "${miles.toInt()} mi"
            }
        }
    }

    /**
     * Shows one truncated decimal. The metric unit "L" has no space before it, while " gal" does.
     */
    fun formatFuel(liters: Float, system: MeasurementSystem): String {
        return if (system == MeasurementSystem.METRIC) {
            formatFloatLocal(liters, 1) + "L"
        } else {
            val gallons = liters * 0.264172f
            formatFloatLocal(gallons, 1) + " gal"
        }
    }

    /**
     * Same as `formatFuel` with two decimals, e.g. 2.345 L gives "2.34L".
     */
    fun formatFuelPerLap(liters: Float, system: MeasurementSystem): String {
        return if (system == MeasurementSystem.METRIC) {
            formatFloatLocal(liters, 2) + "L"
        } else {
            val gallons = liters * 0.264172f
            formatFloatLocal(gallons, 2) + " gal"
        }
    }

    /**
     * Multiplies, truncates toward zero with `toInt`, divides back, then pads or cuts the decimal
     * part to exactly `decimals` digits. Example: (12.345, 2) gives 1234.5, then 1234, then 12.34,
     * so "12.34". Negative values truncate toward zero too: -1.25 with one decimal gives "-1.2".
     */
    private fun formatFloatLocal(value: Float, decimals: Int): String {
        val multiplier = when(decimals) {
            1 -> 10.0f
            2 -> 100.0f
            3 -> 1000.0f
            else -> 10.0f
        }
        // Float division can print more digits than requested; the checks below cut the fraction
        // back to `decimals`.
        val rounded = (value * multiplier).toInt().let { it / multiplier }
        val str = rounded.toString()
        if (decimals > 0) {
            val parts = str.split(".")
            if (parts.size == 1) return "$str.${"0".repeat(decimals)}"
            if (parts[1].length < decimals) {
                // Pads short fractions: 3.5 with two decimals becomes "3.50".
                return str + "0".repeat(decimals - parts[1].length)
            }
            if (parts[1].length > decimals) {
                return parts[0] + "." + parts[1].take(decimals)
            }
        }
        return str
    }

    fun formatDate(dateStr: String, system: MeasurementSystem): String {
        // Only strings shaped "YYYY-MM-DD" (length 10, dashes at index 4 and 7) are reordered;
        // anything else is returned unchanged.
        if (dateStr.length != 10 || dateStr[4] != '-' || dateStr[7] != '-') return dateStr
        val parts = dateStr.split("-")
        // Catches an extra dash inside a field, such as "ab-d-ef-gh", which splits into four parts
        // and is returned as is.
        if (parts.size != 3) return dateStr
        // Metric output is "DD-MM-YYYY". The other system returns the same "YYYY-MM-DD" order it
        // received.
        return if (system == MeasurementSystem.METRIC) {
            "${parts[2]}-${parts[1]}-${parts[0]}"
        } else {
            "${parts[0]}-${parts[1]}-${parts[2]}"
        }
    }
}
