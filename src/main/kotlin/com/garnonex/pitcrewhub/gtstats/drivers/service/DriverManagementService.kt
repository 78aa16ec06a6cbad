package com.garnonex.pitcrewhub.gtstats.drivers.service

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.core.edit
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.AppDatabase
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.getCurrentYearMonth
import com.garnonex.pitcrewhub.getDataStore
import com.garnonex.pitcrewhub.gtstats.drivers.model.DriverUrlParser
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Manages multiple saved drivers, the ACTIVE driver identity, and handles database/DataStore
 * operations for driver profiles.
 */
class DriverManagementService(
    private val sonyAuthService: SonyAuthService,
    private val database: AppDatabase = getAppDatabase(),
    private val dataStore: DataStore<Preferences> = getDataStore()
) {
    internal val ACTIVE_DRIVER_USER_ID = stringPreferencesKey("active_driver_user_id")
    internal val SAVED_DRIVER_IDS = stringSetPreferencesKey("saved_driver_ids")

    init {
        // Fire-and-forget launch, so calls made right after construction may run before this
        // cleanup and the saved-set setup finish.
        GlobalScope.launch {
            try {
                val dao = database.playerStatsDao()
                val profiles = dao.getAllProfiles()
                
                // Clean up any mock SuperDriver profile if it exists
                val superDriver = profiles.find { it.nickname == "SuperDriver" }
                if (superDriver != null) {
                    // History is keyed by npOnlineId but the profile by userId, so history goes
                    // first while the profile still exists.
                    dao.clearHistoryForUser(superDriver.npOnlineId)
                    dao.deleteProfile(superDriver.userId)
                }
                
                // Initialize saved_driver_ids if it's the first run (not set yet)
                val currentPrefs = dataStore.data.first()
                // Runs only while the key is absent. Once written, even an emptied set, this never
                // reseeds. With no profiles it writes nothing, so the check repeats on the next
                // start.
                if (!currentPrefs.contains(SAVED_DRIVER_IDS)) {
                    val updatedProfiles = dao.getAllProfiles().filter { it.nickname != "SuperDriver" }
                    if (updatedProfiles.isNotEmpty()) {
                        dataStore.edit { prefs ->
                            prefs.set(SAVED_DRIVER_IDS, updatedProfiles.map { it.userId }.toSet())
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors are logged and swallowed, so construction never fails.
                println("Error initializing DriverManagementService: ${e.message}")
            }
        }
    }

    /**
     * Returns the currently active (selected) driver's userId.
     */
    suspend fun getActiveDriverId(): String? {
        val activeId = dataStore.data.map { it[ACTIVE_DRIVER_USER_ID] }.first()
        // Any stored value, including an empty string, is returned here and skips both fallbacks.
        if (activeId != null) return activeId

        // Otherwise pick the first stored profile that is among the saved drivers
        val savedIds = dataStore.data.map { it[SAVED_DRIVER_IDS] ?: emptySet() }.first()
        val latest = database.playerStatsDao().getAllProfiles().firstOrNull { savedIds.contains(it.userId) }
        if (latest != null) return latest.userId
        
        // Fallback: get from SonyAuthService
        return sonyAuthService.getUserId()
    }

    /**
     * Sets the currently active driver.
     */
    suspend fun setActiveDriverId(userId: String) {
        // The preference is persisted before SonyAuthService is updated. If setActiveUserId
        // throws, the stored id has already changed.
        dataStore.edit { prefs ->
            prefs[ACTIVE_DRIVER_USER_ID] = userId
        }
        // Also update SonyAuthService so that it fetches using the new driver ID
        sonyAuthService.setActiveUserId(userId)
    }

    /**
     * Adds a driver to the saved driver identities.
     */
    suspend fun addDriverToSaved(userId: String) {
        addUserIdToSavedSet(userId)
    }

    private suspend fun addUserIdToSavedSet(userId: String) {
        dataStore.edit { prefs ->
            val currentSet = prefs[SAVED_DRIVER_IDS] ?: emptySet()
            // Read and write happen in one edit transaction, so concurrent adds don't overwrite
            // each other. Adding an id already present leaves the set unchanged.
            prefs[SAVED_DRIVER_IDS] = currentSet + userId
        }
    }

    /**
     * Returns all saved driver identities.
     */
    suspend fun getAllSavedDrivers(): List<PlayerProfileEntity> {
        val savedIds = dataStore.data.map { it[SAVED_DRIVER_IDS] ?: emptySet() }.first()
        val dao = database.playerStatsDao()
        val allProfiles = dao.getAllProfiles()
        
        if (savedIds.isEmpty()) {
            return allProfiles
        }
        
        val filtered = allProfiles.filter { it.userId in savedIds }
        // If no profile matches a saved id, every profile is shown rather than an empty list.
        return if (filtered.isEmpty()) {
            allProfiles
        } else {
            filtered
        }
    }

    /**
     * Login / Add driver via manual JSESSIONID credentials.
     * Verifies credentials, syncs stats immediately, stores profile in DB,
     * and sets it as the active driver.
     */
    suspend fun addDriverByCredentials(jsessionId: String): Result<PlayerProfileEntity> {
        // Whitespace-only input is rejected here. Valid input is trimmed before use.
        if (jsessionId.isBlank()) {
            return Result.failure(IllegalArgumentException("JSESSIONID cannot be empty."))
        }

        // 1. Verify and store new JSESSIONID in SonyAuthService
        val token = sonyAuthService.saveJsessionId(jsessionId.trim())
        if (token.isNullOrBlank()) {
            return Result.failure(IllegalStateException("Failed to authenticate JSESSIONID with Sony servers."))
        }

        // 2. Fetch stats to ensure it works and populate info/DB
        val (year, month) = getCurrentYearMonth()
        val userId = sonyAuthService.getUserId()
        val stats = sonyAuthService.fetchDriverStats(year, month, userId)
        if (stats == null) {
            return Result.failure(IllegalStateException("Failed to authenticate session or fetch stats."))
        }

        // 3. Obtain profile from database
        val db = database.playerStatsDao()
        // With no userId or no matching row, this uses getLatestProfile, relying on
        // fetchDriverStats above having stored the profile.
        val profile = userId?.let { db.getProfileByUserId(it) } ?: db.getLatestProfile()
        if (profile == null) {
            return Result.failure(IllegalStateException("Failed to save authenticated profile."))
        }

        // 4. Update Ids
        addUserIdToSavedSet(profile.userId)
        setActiveDriverId(profile.userId)

        // 5. Sync credentials with backend
        try {
            // A sync failure does not fail the login, because the profile is already saved and
            // active by this point.
            sonyAuthService.syncCurrentDriverCredentialsWithBackend()
        } catch (e: Exception) {
            println("syncCurrentDriverCredentialsWithBackend ignored error: ${e.message}")
        }

        return Result.success(profile)
    }

    /**
     * Add driver by passing a driver-specific GT Profile URL or raw Driver ID.
     * Attempts an initial query and adds it to the saved drivers set.
     */
    suspend fun addDriverByUrlOrId(urlOrId: String): Result<PlayerProfileEntity> {
        val driverId = DriverUrlParser.extractDriverId(urlOrId)
            ?: return Result.failure(IllegalArgumentException("Invalid GT Profile URL or Driver ID."))

        val (year, month) = getCurrentYearMonth()

        // Call Sony with this specific driver ID
        val stats = sonyAuthService.fetchDriverStats(year, month, driverId)
        if (stats == null) {
            return Result.failure(IllegalStateException("Failed to query driver stats from Sony for ID: $driverId"))
        }

        // Database stores as well
        val db = database.playerStatsDao()
        // With the fallback, profile.userId can differ from driverId, and that profile is the one
        // saved and activated.
        val profile = db.getProfileByUserId(driverId) ?: db.getLatestProfile()
        if (profile == null) {
            return Result.failure(IllegalStateException("Failed to save driver profile."))
        }

        // Update saved lists
        addUserIdToSavedSet(profile.userId)
        setActiveDriverId(profile.userId)
        return Result.success(profile)
    }

    /**
     * Deletes a saved driver profile and all of their local history.
     */
    suspend fun deleteDriver(userId: String) {
        val db = database.playerStatsDao()
        // 1. delete history
        val profile = db.getProfileByUserId(userId) ?: return
        // Cleared before the profile is deleted, because npOnlineId comes from the profile row.
        db.clearHistoryForUser(profile.npOnlineId)
        // 2. delete profile
        db.deleteProfile(userId)

        // 3. Remove from saved set
        dataStore.edit { prefs ->
            val currentSaved = prefs[SAVED_DRIVER_IDS] ?: emptySet()
            prefs[SAVED_DRIVER_IDS] = currentSaved - userId
        }

        // 4. Make the first remaining saved driver active, or clear the active driver
        val savedIds = dataStore.data.map { it[SAVED_DRIVER_IDS] ?: emptySet() }.first()
        val remaining = db.getAllProfiles().filter { it.userId in savedIds }
        if (remaining.isNotEmpty()) {
            setActiveDriverId(remaining.first().userId)
        } else {
            setActiveDriverId("")
        }
    }
}
