/*
 * Room data-access interface for two tables: player profiles, and per-day stats history rows
 * linked to a profile by npOnlineId. Writes replace rows whose keys clash. Reads return null or an
 * empty list when nothing matches. Deletes can target one user or clear a whole table.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlayerStatsDao {
    // Player Profile
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProfile(profile: PlayerProfileEntity)

    /**
     * Picks the newest profile by timestampUtc and returns null when the table is empty.
     */
    @Query("SELECT * FROM player_profile ORDER BY timestampUtc DESC LIMIT 1")
    suspend fun getLatestProfile(): PlayerProfileEntity?

    @Query("SELECT * FROM player_profile WHERE userId = :userId LIMIT 1")
    suspend fun getProfileByUserId(userId: String): PlayerProfileEntity?

    @Query("SELECT * FROM player_profile WHERE npOnlineId = :npOnlineId LIMIT 1")
    suspend fun getProfileByNpOnlineId(npOnlineId: String): PlayerProfileEntity?

    @Query("SELECT * FROM player_profile ORDER BY timestampUtc DESC")
    suspend fun getAllProfiles(): List<PlayerProfileEntity>

    // Stats History
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(entries: List<PlayerStatsHistoryEntity>)

    /**
     * date is compared as text, and timestampUtc orders rows within the same day.
     */
    @Query("SELECT * FROM player_stats_history WHERE npOnlineId = :npOnlineId ORDER BY date ASC, timestampUtc ASC")
    suspend fun getAllHistory(npOnlineId: String): List<PlayerStatsHistoryEntity>

    /**
     * date, npOnlineId and entryType form the key of player_stats_history, so at most one row can
     * match.
     */
    @Query("SELECT * FROM player_stats_history WHERE date = :date AND npOnlineId = :npOnlineId AND entryType = :entryType LIMIT 1")
    suspend fun getHistoryForDateAndType(date: String, npOnlineId: String, entryType: String): PlayerStatsHistoryEntity?

    @Query("SELECT * FROM player_stats_history WHERE date = :date AND npOnlineId = :npOnlineId ORDER BY timestampUtc ASC")
    suspend fun getHistoryForDate(date: String, npOnlineId: String): List<PlayerStatsHistoryEntity>

    @Query("DELETE FROM player_profile WHERE userId = :userId")
    suspend fun deleteProfile(userId: String)

    @Query("DELETE FROM player_profile")
    suspend fun clearAllProfiles()

    /**
     * Removes only history rows and leaves the profile row in place. Deleting the profile row also
     * removes these rows, through the cascade on the history table.
     */
    @Query("DELETE FROM player_stats_history WHERE npOnlineId = :npOnlineId")
    suspend fun clearHistoryForUser(npOnlineId: String)

    @Query("DELETE FROM player_stats_history")
    suspend fun clearAllHistory()
}
