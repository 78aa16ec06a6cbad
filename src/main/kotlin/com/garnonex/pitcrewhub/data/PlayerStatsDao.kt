/*
 * Suspend Room data access for two tables: a per-user stats history keyed by npOnlineId, date and
 * entryType, and a table of player profiles. History writes replace rows that conflict. Profile
 * writes upsert. History reads are always scoped to one npOnlineId. The profile reads can look up
 * a profile by userId or by npOnlineId, or take the newest by timestampUtc. Clearing history and
 * clearing profiles are separate calls, so removing a user fully takes both.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert

/**
 * Room generates the implementation, and every method is suspend, so callers must invoke them from
 * a coroutine.
 */
@Dao
interface PlayerStatsDao {

    // -------------------------------------------------------------------------
    // History queries
    // -------------------------------------------------------------------------

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(entries: List<PlayerStatsHistoryEntity>)

    /** All entries for a user ordered by (date ASC, timestampUtc ASC). */
    @Query("SELECT * FROM player_stats_history WHERE npOnlineId = :npOnlineId ORDER BY date ASC, timestampUtc ASC")
    suspend fun getAllHistory(npOnlineId: String): List<PlayerStatsHistoryEntity>

    /** Returns a single entry for the given date, user and entryType, or null if none exists. */
    @Query("SELECT * FROM player_stats_history WHERE date = :date AND npOnlineId = :npOnlineId AND entryType = :entryType LIMIT 1")
    suspend fun getHistoryForDateAndType(date: String, npOnlineId: String, entryType: String): PlayerStatsHistoryEntity?

    /** All entries for a specific date, ordered by timestampUtc ascending. */
    @Query("SELECT * FROM player_stats_history WHERE date = :date AND npOnlineId = :npOnlineId ORDER BY timestampUtc ASC")
    suspend fun getHistoryForDate(date: String, npOnlineId: String): List<PlayerStatsHistoryEntity>

    /**
     * Only this user's history rows are removed; their player_profile row stays until
     * deleteProfile or clearAllProfiles runs.
     */
    @Query("DELETE FROM player_stats_history WHERE npOnlineId = :npOnlineId")
    suspend fun clearHistoryForUser(npOnlineId: String)

    /**
     * This wipes history for every user at once and does not touch player_profile.
     */
    @Query("DELETE FROM player_stats_history")
    suspend fun clearAllHistory()

    // -------------------------------------------------------------------------
    // Profile queries
    // -------------------------------------------------------------------------

    @Upsert
    suspend fun insertProfile(profile: PlayerProfileEntity)

    /**
     * Returns null when no profile matches; unlike getLatestProfile, this ignores timestampUtc.
     */
    @Query("SELECT * FROM player_profile WHERE userId = :userId LIMIT 1")
    suspend fun getProfileByUserId(userId: String): PlayerProfileEntity?

    @Query("SELECT * FROM player_profile WHERE npOnlineId = :npOnlineId LIMIT 1")
    suspend fun getProfileByNpOnlineId(npOnlineId: String): PlayerProfileEntity?

    @Query("SELECT * FROM player_profile ORDER BY timestampUtc DESC LIMIT 1")
    suspend fun getLatestProfile(): PlayerProfileEntity?

    @Query("SELECT * FROM player_profile ORDER BY timestampUtc DESC")
    suspend fun getAllProfiles(): List<PlayerProfileEntity>

    /**
     * Deletes by userId only, so history rows keyed by npOnlineId are left in place.
     */
    @Query("DELETE FROM player_profile WHERE userId = :userId")
    suspend fun deleteProfile(userId: String)

    /**
     * This removes every profile but keeps all player_stats_history rows.
     */
    @Query("DELETE FROM player_profile")
    suspend fun clearAllProfiles()
}
