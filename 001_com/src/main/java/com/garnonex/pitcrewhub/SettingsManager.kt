/*
 * Persists the app's user settings in a single DataStore<Preferences> and serves them to the rest
 * of the app. Most settings follow one pattern: a typed key, a Flow that maps dataStore.data to
 * the value with a default when the key is absent, and a suspend save function that writes through
 * dataStore.edit. A few getters wrap the same read in runBlocking so non-coroutine callers can
 * take the first emitted value. Composite settings (layouts, the reference-lap mapping) are
 * flattened into delimited strings on save and parsed back in their flows. The unit-conversion and
 * formatting helpers at the end read no storage and only depend on the MeasurementSystem passed
 * in.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

object SettingsManager {
    /**
     * Every flow property below reads dataStore.data while the object is initialised, and Kotlin
     * runs property initialisers top to bottom, so this declaration must stay above them.
     */
    private val dataStore: DataStore<Preferences> = getDataStore()

    /**
     * The key name strings are the persisted identifiers; renaming one leaves values stored under
     * the old name unread, and each key's type must match the type written under it.
     */
    private val MEASUREMENT_SYSTEM_KEY = stringPreferencesKey("measurement_system")
    private val DASHBOARD_LAYOUT_MODE_KEY = stringPreferencesKey("dashboard_layout_mode")
    private val TELEMETRY_LAYOUT_KEY = stringPreferencesKey("telemetry_layout")
    private val REPLAY_LAYOUT_KEY = stringPreferencesKey("replay_layout")
    private val TELEMETRY_FREQUENCY_KEY = stringPreferencesKey("telemetry_frequency")
    private val SHIFT_TONE_ENABLED_KEY = booleanPreferencesKey("shift_tone_enabled")
    /**
     * Kept alongside the float key below so values saved as whole-number percentages can still be
     * read.
     */
    private val SHIFT_TONE_OFFSET_INT_KEY = intPreferencesKey("shift_tone_offset_percentage")
    private val SHIFT_TONE_OFFSET_FLOAT_KEY = floatPreferencesKey("shift_tone_offset_percentage_float")
    private val TRACK_MAPPING_MODE_ENABLED_KEY = booleanPreferencesKey("track_mapping_mode_enabled")
    private val SAVE_LAP_HISTORY_ENABLED_KEY = booleanPreferencesKey("save_lap_history_enabled")
    private val FAIL_FAST_RESOLUTION_ENABLED_KEY = booleanPreferencesKey("fail_fast_resolution_enabled")
    private val WELCOME_MESSAGE_ENABLED_KEY = booleanPreferencesKey("welcome_message_enabled")
    private val DESKTOP_START_FULLSCREEN_KEY = booleanPreferencesKey("desktop_start_fullscreen")
    private val PLAYSTATION_IP_KEY = stringPreferencesKey("playstation_ip")
    private val PERSIST_DELTA_ACROSS_PITS_KEY = booleanPreferencesKey("persist_delta_across_pits")
    private val CUSTOM_PORT_ENABLED_KEY = booleanPreferencesKey("custom_port_enabled")
    private val CUSTOM_PORT_VALUE_KEY = intPreferencesKey("custom_port_value")
    private val CREW_CHIEF_VOICE_ENGINE_KEY = stringPreferencesKey("crew_chief_voice_engine")
    private val CREW_CHIEF_VOICE_PACK_KEY = stringPreferencesKey("crew_chief_voice_pack")
    private val VOICE_KWS_THRESHOLD_KEY = floatPreferencesKey("voice_kws_threshold")
    private val REF_LAP_BRAKE_BEEP_ENABLED_KEY = booleanPreferencesKey("ref_lap_brake_beep_enabled")
    private val REF_LAP_VOICE_CUES_ENABLED_KEY = booleanPreferencesKey("ref_lap_voice_cues_enabled")
    private val REF_LAP_BEEP_OFFSET_FLOAT_KEY = floatPreferencesKey("ref_lap_beep_offset_float")
    private val REF_LAP_MAPPING_KEY = stringPreferencesKey("ref_lap_mapping")
    private val DISCORD_VOICE_CHANNEL_ID_KEY = stringPreferencesKey("discord_voice_channel_id")
    private val DISCORD_VOICE_CHANNEL_NAME_KEY = stringPreferencesKey("discord_voice_channel_name")
    private val DISCORD_VOICE_GUILD_ID_KEY = stringPreferencesKey("discord_voice_guild_id")
    private val DISCORD_VOICE_GUILD_NAME_KEY = stringPreferencesKey("discord_voice_guild_name")
    private val DISCORD_VOICE_DELAY_KEY = floatPreferencesKey("discord_voice_delay")
    private val DISCORD_VOICE_AUTO_RECONNECT_KEY = booleanPreferencesKey("discord_voice_auto_reconnect")
    private val DISCORD_VOICE_LAST_GUILD_ID_KEY = stringPreferencesKey("discord_voice_last_guild_id")
    private val DISCORD_VOICE_LAST_GUILD_NAME_KEY = stringPreferencesKey("discord_voice_last_guild_name")
    private val DISCORD_VOICE_LAST_CHANNEL_ID_KEY = stringPreferencesKey("discord_voice_last_channel_id")
    private val DISCORD_VOICE_LAST_CHANNEL_NAME_KEY = stringPreferencesKey("discord_voice_last_channel_name")

    // Layout
    private val defaultTelemetryLayout = listOf(
        listOf("speed", "session_stats", "fuel"),
        listOf("gear", "lap_history", "tires"),
        listOf("timeline", "engine_temps", "inputs")
    )

    /**
     * Public, unlike defaultTelemetryLayout, and returned both by replayLayoutFlow when nothing is
     * stored and by getDefaultReplayLayoutForPlatform on larger screens.
     */
    val defaultReplayLayout = listOf("track_map", "gear", "steering_wheel", "tires", "timeline")

    // Discord Integration
    val discordVoiceChannelIdFlow: Flow<String> = dataStore.data.map { it[DISCORD_VOICE_CHANNEL_ID_KEY] ?: "" }

    /**
     * Blocks the calling thread until DataStore emits its current preferences, so calling it from
     * a UI thread or inside a coroutine stalls that thread for the read.
     */
    fun getDiscordVoiceChannelId(): String = runBlocking {
        preferencesOfChannelId()
    }

    private suspend fun preferencesOfChannelId(): String =
        dataStore.data.map { it[DISCORD_VOICE_CHANNEL_ID_KEY] ?: "" }.first()

    val discordVoiceChannelNameFlow: Flow<String> = dataStore.data.map { it[DISCORD_VOICE_CHANNEL_NAME_KEY] ?: "" }
    private val discordVoiceGuildIdFlow: Flow<String> = dataStore.data.map { it[DISCORD_VOICE_GUILD_ID_KEY] ?: "" }
    val discordVoiceGuildNameFlow: Flow<String> = dataStore.data.map { it[DISCORD_VOICE_GUILD_NAME_KEY] ?: "" }
    val discordVoiceDelayFlow: Flow<Float> = dataStore.data.map { it[DISCORD_VOICE_DELAY_KEY] ?: 0f }

    /**
     * The delay is stored in seconds and returned in milliseconds, truncated toward zero: 1.5f
     * becomes 1500, 0.0015f becomes 1.
     */
    fun getDiscordVoiceDelayMs(): Long = runBlocking {
        val delaySec = dataStore.data.map { it[DISCORD_VOICE_DELAY_KEY] ?: 0f }.first()
        (delaySec * 1000L).toLong()
    }
    val discordVoiceAutoReconnectFlow: Flow<Boolean> = dataStore.data.map { it[DISCORD_VOICE_AUTO_RECONNECT_KEY] ?: false }
    val discordVoiceLastGuildIdFlow: Flow<String> = dataStore.data.map { it[DISCORD_VOICE_LAST_GUILD_ID_KEY] ?: "" }
    val discordVoiceLastGuildNameFlow: Flow<String> = dataStore.data.map { it[DISCORD_VOICE_LAST_GUILD_NAME_KEY] ?: "" }
    val discordVoiceLastChannelIdFlow: Flow<String> = dataStore.data.map { it[DISCORD_VOICE_LAST_CHANNEL_ID_KEY] ?: "" }
    val discordVoiceLastChannelNameFlow: Flow<String> = dataStore.data.map { it[DISCORD_VOICE_LAST_CHANNEL_NAME_KEY] ?: "" }

    // Daily Stint Count
    private val DAILY_STINT_COUNT_KEY = intPreferencesKey("daily_stint_count")
    private val DAILY_STINT_DATE_KEY = stringPreferencesKey("daily_stint_date")

    /**
     * Reads count and date from one snapshot so they belong together; with nothing saved it
     * returns (0, "").
     */
    fun getDailyStintInfo(): Pair<Int, String> = runBlocking {
        dataStore.data.map { Pair(it[DAILY_STINT_COUNT_KEY] ?: 0, it[DAILY_STINT_DATE_KEY] ?: "") }.first()
    }

    /**
     * Both keys are written inside one edit, so readers never see a new count paired with an old
     * date.
     */
    suspend fun saveDailyStintInfo(count: Int, dateStr: String) {
        dataStore.edit {
            it[DAILY_STINT_COUNT_KEY] = count
            it[DAILY_STINT_DATE_KEY] = dateStr
        }
    }

    /**
     * A null guildId leaves any previously stored guild id untouched, so it can end up paired with
     * the new channel. Passing an empty channelId clears the current channel to "" but skips the
     * last-* block, so the last joined channel survives for a later rejoin.
     */
    suspend fun saveDiscordVoiceChannel(channelId: String, channelName: String, guildName: String, guildId: String? = null) {
        dataStore.edit {
            it[DISCORD_VOICE_CHANNEL_ID_KEY] = channelId
            it[DISCORD_VOICE_CHANNEL_NAME_KEY] = channelName
            it[DISCORD_VOICE_GUILD_NAME_KEY] = guildName
            if (guildId != null) it[DISCORD_VOICE_GUILD_ID_KEY] = guildId
            // Remember the last joined channel so it can be rejoined later
            if (channelId.isNotEmpty()) {
                it[DISCORD_VOICE_LAST_CHANNEL_ID_KEY] = channelId
                it[DISCORD_VOICE_LAST_CHANNEL_NAME_KEY] = channelName
                it[DISCORD_VOICE_LAST_GUILD_NAME_KEY] = guildName
                if (guildId != null) it[DISCORD_VOICE_LAST_GUILD_ID_KEY] = guildId
            }
        }
    }

    suspend fun saveDiscordVoiceAutoReconnect(enabled: Boolean) {
        dataStore.edit { it[DISCORD_VOICE_AUTO_RECONNECT_KEY] = enabled }
    }

    suspend fun saveDiscordVoiceDelay(delay: Float) {
        dataStore.edit { it[DISCORD_VOICE_DELAY_KEY] = delay }
    }

    // --- Cross-platform layout defaults ---

    /** Returns the appropriate default telemetry layout for the current platform. */
    fun getDefaultTelemetryLayoutForPlatform(): List<List<String>> {
        // Only the case where the first check is true and the second false gets the single-row
        // layout; every other combination uses the three-by-three default.
        return if (isMobilePlatform() && !isTabletDevice()) {
            listOf(listOf("speed", "fuel"))
        } else {
            defaultTelemetryLayout
        }
    }

    /** Returns the appropriate default replay layout for the current platform. */
    fun getDefaultReplayLayoutForPlatform(): List<String> {
        // Same platform split as the telemetry default, reduced to two widgets.
        return if (isMobilePlatform() && !isTabletDevice()) {
            listOf("track_map", "gear")
        } else {
            defaultReplayLayout
        }
    }

    // Units
    val measurementSystemFlow: Flow<MeasurementSystem> = dataStore.data.map { prefs ->
        MeasurementSystem.entries.firstOrNull { it.name == prefs[MEASUREMENT_SYSTEM_KEY] } ?: MeasurementSystem.METRIC
    }

    // Telemetry layout is stored as rows separated by ';', widgets separated by ','
    val telemetryLayoutFlow: Flow<List<List<String>>> = dataStore.data.map { prefs ->
        prefs[TELEMETRY_LAYOUT_KEY]?.split(";")?.map { row -> row.split(",").filter { it.isNotEmpty() } }
            ?: defaultTelemetryLayout
    }

    /**
     * An absent key yields the default, but a stored empty string yields an empty list because
     * "".split(",") gives [""] and the filter removes it.
     */
    val replayLayoutFlow: Flow<List<String>> = dataStore.data.map { prefs ->
        prefs[REPLAY_LAYOUT_KEY]?.split(",")?.filter { it.isNotEmpty() } ?: defaultReplayLayout
    }

    // Telemetry Frequency
    val telemetryFrequencyFlow: Flow<TelemetryFrequency> = dataStore.data.map { prefs ->
        TelemetryFrequency.entries.firstOrNull { it.name == prefs[TELEMETRY_FREQUENCY_KEY] }
            ?: TelemetryFrequency.entries.first()
    }

    // Audio Cues (Advanced)
    val shiftToneEnabledFlow: Flow<Boolean> = dataStore.data.map { it[SHIFT_TONE_ENABLED_KEY] ?: false }

    // Falls back to the older integer setting when no float value has been saved yet
    val shiftToneOffsetPercentageFlow: Flow<Float> = dataStore.data.map {
        // The float key wins whenever present; the int key is read only when no float was ever
        // saved, and since saving writes only the float key, the int value stops mattering after
        // the first save.
        it[SHIFT_TONE_OFFSET_FLOAT_KEY] ?: it[SHIFT_TONE_OFFSET_INT_KEY]?.toFloat() ?: 0f
    }

    suspend fun saveShiftToneEnabled(enabled: Boolean) {
        dataStore.edit { it[SHIFT_TONE_ENABLED_KEY] = enabled }
    }

    /**
     * Writes only the float key; the int key is never updated or removed here.
     */
    suspend fun saveShiftToneOffsetPercentage(percentage: Float) {
        dataStore.edit { it[SHIFT_TONE_OFFSET_FLOAT_KEY] = percentage }
    }

    val trackMappingModeEnabledFlow: Flow<Boolean> = dataStore.data.map { it[TRACK_MAPPING_MODE_ENABLED_KEY] ?: false }

    suspend fun saveTrackMappingModeEnabled(enabled: Boolean) {
        dataStore.edit { it[TRACK_MAPPING_MODE_ENABLED_KEY] = enabled }
    }

    val saveLapHistoryEnabledFlow: Flow<Boolean> = dataStore.data.map { it[SAVE_LAP_HISTORY_ENABLED_KEY] ?: false }

    suspend fun saveLapHistoryEnabled(enabled: Boolean) {
        dataStore.edit { it[SAVE_LAP_HISTORY_ENABLED_KEY] = enabled }
    }

    val failFastResolutionEnabledFlow: Flow<Boolean> = dataStore.data.map { it[FAIL_FAST_RESOLUTION_ENABLED_KEY] ?: false }

    suspend fun saveFailFastResolutionEnabled(enabled: Boolean) {
        dataStore.edit { it[FAIL_FAST_RESOLUTION_ENABLED_KEY] = enabled }
    }

    val welcomeMessageEnabledFlow: Flow<Boolean> = dataStore.data.map { it[WELCOME_MESSAGE_ENABLED_KEY] ?: false }

    suspend fun saveWelcomeMessageEnabled(enabled: Boolean) {
        dataStore.edit { it[WELCOME_MESSAGE_ENABLED_KEY] = enabled }
    }

    val desktopStartFullscreenFlow: Flow<Boolean> = dataStore.data.map { it[DESKTOP_START_FULLSCREEN_KEY] ?: false }

    suspend fun saveDesktopStartFullscreen(enabled: Boolean) {
        dataStore.edit { it[DESKTOP_START_FULLSCREEN_KEY] = enabled }
    }

    /**
     * An unset address reads as "", so consumers must treat empty as not configured.
     */
    val playstationIpFlow: Flow<String> = dataStore.data.map { it[PLAYSTATION_IP_KEY] ?: "" }

    suspend fun savePlaystationIp(ip: String) {
        dataStore.edit { it[PLAYSTATION_IP_KEY] = ip }
    }

    val customPortEnabledFlow: Flow<Boolean> = dataStore.data.map { it[CUSTOM_PORT_ENABLED_KEY] ?: false }

    /**
     * Reads 0 when no port was saved; the value is independent of customPortEnabledFlow.
     */
    val customPortValueFlow: Flow<Int> = dataStore.data.map { it[CUSTOM_PORT_VALUE_KEY] ?: 0 }

    suspend fun saveCustomPortEnabled(enabled: Boolean) {
        dataStore.edit { it[CUSTOM_PORT_ENABLED_KEY] = enabled }
    }

    suspend fun saveCustomPortValue(port: Int) {
        dataStore.edit { it[CUSTOM_PORT_VALUE_KEY] = port }
    }

    val persistDeltaAcrossPitsFlow: Flow<Boolean> = dataStore.data.map { it[PERSIST_DELTA_ACROSS_PITS_KEY] ?: false }

    suspend fun savePersistDeltaAcrossPits(enabled: Boolean) {
        dataStore.edit { it[PERSIST_DELTA_ACROSS_PITS_KEY] = enabled }
    }

    val crewChiefVoiceEngineFlow: Flow<String> = dataStore.data.map { it[CREW_CHIEF_VOICE_ENGINE_KEY] ?: "" }

    /**
     * Same blocking first-value read as getDiscordVoiceChannelId.
     */
    fun getCrewChiefVoiceEngine(): String = runBlocking {
        dataStore.data.map { it[CREW_CHIEF_VOICE_ENGINE_KEY] ?: "" }.first()
    }

    val crewChiefVoicePackFlow: Flow<String> = dataStore.data.map { it[CREW_CHIEF_VOICE_PACK_KEY] ?: "" }

    fun getCrewChiefVoicePack(): String = runBlocking {
        dataStore.data.map { it[CREW_CHIEF_VOICE_PACK_KEY] ?: "" }.first()
    }

    /**
     * Defaults to 0f when no threshold was saved.
     */
    val voiceKwsThresholdFlow: Flow<Float> = dataStore.data.map { it[VOICE_KWS_THRESHOLD_KEY] ?: 0f }

    suspend fun saveVoiceKwsThreshold(threshold: Float) {
        dataStore.edit { it[VOICE_KWS_THRESHOLD_KEY] = threshold }
    }

    // Dashboard Layout Mode
    val dashboardLayoutModeFlow: Flow<DashboardLayoutMode> = dataStore.data.map { prefs ->
        DashboardLayoutMode.entries.firstOrNull { it.name == prefs[DASHBOARD_LAYOUT_MODE_KEY] }
            ?: DashboardLayoutMode.entries.first()
    }

    /**
     * Stores the enum constant's name; if a constant is renamed, the stored string no longer
     * matches and dashboardLayoutModeFlow falls back to the first entry.
     */
    suspend fun saveDashboardLayoutMode(mode: DashboardLayoutMode) {
        dataStore.edit { it[DASHBOARD_LAYOUT_MODE_KEY] = mode.name }
    }

    // Brake Beep Toggle
    val refLapBrakeBeepEnabledFlow: Flow<Boolean> = dataStore.data.map { it[REF_LAP_BRAKE_BEEP_ENABLED_KEY] ?: false }

    suspend fun saveRefLapBrakeBeepEnabled(enabled: Boolean) {
        dataStore.edit { it[REF_LAP_BRAKE_BEEP_ENABLED_KEY] = enabled }
    }

    /**
     * Defaults to false when the key is absent.
     */
    private val refLapVoiceCuesEnabledFlow: Flow<Boolean> = dataStore.data.map { it[REF_LAP_VOICE_CUES_ENABLED_KEY] ?: false }

    // Brake Zone Position Offset Beeps
    val refLapBeepOffsetFloatFlow: Flow<Float> = dataStore.data.map { it[REF_LAP_BEEP_OFFSET_FLOAT_KEY] ?: 0f }

    /**
     * Stored as given; no range check is applied.
     */
    suspend fun saveRefLapBeepOffsetFloat(percentage: Float) {
        dataStore.edit { it[REF_LAP_BEEP_OFFSET_FLOAT_KEY] = percentage }
    }

    // Ref Lap Management
    // Mapping is stored as "track|carId=lapId" entries separated by ';'
    val refLapMappingFlow: Flow<Map<String, Long>> = dataStore.data.map { prefs ->
        (prefs[REF_LAP_MAPPING_KEY] ?: "").split(";").mapNotNull { entry ->
            val key = entry.substringBeforeLast('=', "")
            // The key is everything before the last '=' and the id everything after, so an entry
            // without '=' gets an empty key and is dropped, as is a non-numeric id. Example:
            // "Spa|12=345;Monza|7=x" gives {"Spa|12": 345}. If a key repeats, toMap keeps the
            // later entry.
            val lapId = entry.substringAfterLast('=').toLongOrNull()
            if (key.isEmpty() || lapId == null) null else key to lapId
        }.toMap()
    }

    /**
     * Rebuilds the whole string on every call. Entries lacking '=' are discarded, while entries
     * with non-numeric ids are kept but still ignored by refLapMappingFlow.
     */
    suspend fun setReferenceLap(trackName: String, carId: Int, lapId: Long) {
        dataStore.edit { prefs ->
            val mapping = (prefs[REF_LAP_MAPPING_KEY] ?: "").split(";")
                .filter { it.contains('=') }
                .associate { it.substringBeforeLast('=') to it.substringAfterLast('=') }
                .toMutableMap()
            // The key format must match what refLapMappingFlow parses; an existing entry for the
            // same track and car is replaced, not duplicated.
            mapping["$trackName|$carId"] = lapId.toString()
            prefs[REF_LAP_MAPPING_KEY] = mapping.entries.joinToString(";") { "${it.key}=${it.value}" }
        }
    }

    /**
     * Uses the same parse-and-rewrite path as setReferenceLap, so even clearing a pair that is not
     * present rewrites and normalises the stored string.
     */
    suspend fun clearReferenceLap(trackName: String, carId: Int) {
        dataStore.edit { prefs ->
            val mapping = (prefs[REF_LAP_MAPPING_KEY] ?: "").split(";")
                .filter { it.contains('=') }
                .associate { it.substringBeforeLast('=') to it.substringAfterLast('=') }
                .toMutableMap()
            // Removing a missing key is a no-op on the map.
            mapping.remove("$trackName|$carId")
            prefs[REF_LAP_MAPPING_KEY] = mapping.entries.joinToString(";") { "${it.key}=${it.value}" }
        }
    }

    /**
     * Only strings exactly ten characters long with dashes at indices 4 and 7 are reordered;
     * anything else comes back unchanged.
     */
    fun formatDate(dateStr: String, system: MeasurementSystem): String {
        // Simple heuristic for YYYY-MM-DD format
        if (dateStr.length == 10 && dateStr[4] == '-' && dateStr[7] == '-') {
            val parts = dateStr.split("-")
            // Guards strings that pass the position checks but contain extra dashes, such as one
            // starting with '-', which would split into more than three parts.
            if (parts.size == 3) {
                // Metric turns "YYYY-MM-DD" into "DD-MM-YYYY"; any other system reassembles the
                // original order.
                return if (system == MeasurementSystem.METRIC) {
                    "${parts[2]}-${parts[1]}-${parts[0]}" // DD-MM-YYYY
                } else {
                    "${parts[0]}-${parts[1]}-${parts[2]}" // YYYY-MM-DD
                }
            }
        }
        return dateStr // Fallback if unknown format
    }

    // --- Save Functions ---

    suspend fun saveMeasurementSystem(system: MeasurementSystem) {
        // Stored by enum name; measurementSystemFlow maps unknown or missing names to METRIC.
        dataStore.edit { it[MEASUREMENT_SYSTEM_KEY] = system.name }
    }

    /**
     * Rows are joined with ';' and widgets with ',', so widget ids must not contain either
     * character. [[speed, fuel], [gear]] saves as "speed,fuel;gear" and reads back unchanged
     * through telemetryLayoutFlow. An empty layout saves "", which reads back as one empty row
     * rather than the default.
     */
    suspend fun saveTelemetryLayout(layout: List<List<String>>) {
        dataStore.edit { prefs -> prefs[TELEMETRY_LAYOUT_KEY] = layout.joinToString(";") { it.joinToString(",") } }
    }

    /**
     * Comma-joined to match replayLayoutFlow; saving an empty list reads back as an empty list,
     * not the default.
     */
    suspend fun saveReplayLayout(layout: List<String>) {
        dataStore.edit { it[REPLAY_LAYOUT_KEY] = layout.joinToString(",") }
    }

    /**
     * Stored by enum name; telemetryFrequencyFlow maps unknown or missing names to the first
     * entry.
     */
    suspend fun saveTelemetryFrequency(frequency: TelemetryFrequency) {
        dataStore.edit { it[TELEMETRY_FREQUENCY_KEY] = frequency.name }
    }

    // --- Helper Functions for UI ---

    fun getSpeedValue(speedKmh: Float, system: MeasurementSystem): Int {
        // Truncates rather than rounds: 100 km/h gives 62 mph (100 × 0.621371 = 62.137).
        return if (system == MeasurementSystem.METRIC) {
            speedKmh.toInt()
        } else {
            (speedKmh * 0.621371f).toInt()
        }
    }

    fun getSpeedUnit(system: MeasurementSystem): String {
        return if (system == MeasurementSystem.METRIC) "km/h" else "mph"
    }

    /**
     * Below 1000 units the whole number is shown; above it the value is shown in thousands, cut to
     * six characters of its string form.
     */
    fun formatDistance(distanceMeters: Long, system: MeasurementSystem): String {
        return if (system == MeasurementSystem.METRIC) {
            val km = distanceMeters / 1000.0
            // Example: 1,234,567 m is 1234.567 km, so 1.234567 is cut to "1.2345" and shown as
            // "1.2345k km"; 999,999 m shows "999 km".
            if (km >= 1000) {
                (km / 1000.0).toString().take(6) + "k km"
            } else {
                "${km.toInt()} km"
            }
        } else {
            // Converts via kilometres: 2,000,000 m is 1242.742 mi, shown as "1.2427k mi".
            val miles = (distanceMeters / 1000.0) * 0.621371
            if (miles >= 1000) {
                (miles / 1000.0).toString().take(6) + "k mi"
            } else {
                "${miles.toInt()} mi"
            }
        }
    }

    /**
     * Metric shows "L" with no space while imperial adds a space before "gal". Example: 10 L gives
     * "10.0L" or, with 10 × 0.264172 = 2.64172, "2.6 gal".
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
     * Same conversion as formatFuel with two decimals: 2.5 L gives "2.50L" or "0.66 gal".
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
     * Shortens value to the requested number of decimals by truncation toward zero, then pads or
     * trims the string form to exactly that many digits.
     */
    private fun formatFloatLocal(value: Float, decimals: Int): String {
        // Only 1 to 3 decimals get a matching factor; any other value, including 0, truncates to
        // one decimal.
        val factor = when (decimals) {
            1 -> 10.0f
            2 -> 100.0f
            3 -> 1000.0f
            else -> 10.0f
        }
        // Int divided by Float gives a Float. Example with decimals 2: 1.5f becomes 150, then 1.5.
        val rounded = (value * factor).toInt() / factor
        val str = rounded.toString()
        if (decimals <= 0) return str
        val parts = str.split(".")
        // Covers string forms with no decimal point by appending the required zeros.
        if (parts.size == 1) return str + "." + "0".repeat(decimals)
        val decPart = parts[1]
        // A decimal part longer than requested is cut with take, so no further rounding happens
        // here.
        if (decPart.length >= decimals) return if (decPart.length == decimals) str else parts[0] + "." + decPart.take(decimals)
        // Pads a short decimal part: "1.5" with decimals 2 becomes "1.50".
        return str + "0".repeat(decimals - decPart.length)
    }
}
