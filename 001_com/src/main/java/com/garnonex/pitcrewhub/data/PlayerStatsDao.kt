/*
 * Room access to two stores: per-user stat history and player profile snapshots. History rows are
 * written in batches, then read newest date first for one npOnlineId, or singly by the date, user
 * and type triple that keys them. Profiles are replaced on insert and read as the latest, by
 * userId, or all newest first. Every member suspends, so callers need a coroutine.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlayerStatsDao {

    // ── player_stats_history ──────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(entries: List<PlayerStatsHistoryEntity>)

    /**
     * date is a String, so DESC sorts by text and is chronological only if dates are stored in a
     * sortable form.
     */
    @Query("SELECT * FROM player_stats_history WHERE npOnlineId = :npOnlineId ORDER BY date DESC")
    suspend fun getAllHistory(npOnlineId: String): List<PlayerStatsHistoryEntity>

    @Query("SELECT * FROM player_stats_history WHERE date = :date AND npOnlineId = :npOnlineId AND entryType = :entryType LIMIT 1")
    suspend fun getHistoryForDateAndType(date: String, npOnlineId: String, entryType: String): PlayerStatsHistoryEntity?

    // ── player_profiles ───────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProfile(profile: PlayerProfileEntity)

    /**
     * Returns null when the table is empty.
     */
    @Query("SELECT * FROM player_profiles ORDER BY timestampUtc DESC LIMIT 1")
    suspend fun getLatestProfile(): PlayerProfileEntity?

    @Query("SELECT * FROM player_profiles WHERE userId = :userId LIMIT 1")
    suspend fun getProfileByUserId(userId: String): PlayerProfileEntity?

    @Query("SELECT * FROM player_profiles ORDER BY timestampUtc DESC")
    suspend fun getAllProfiles(): List<PlayerProfileEntity>

    @Query("DELETE FROM player_stats_history WHERE npOnlineId = :npOnlineId")
    suspend fun clearHistoryForUser(npOnlineId: String)

    @Query("DELETE FROM player_profiles WHERE userId = :userId")
    suspend fun deleteProfile(userId: String)
}
