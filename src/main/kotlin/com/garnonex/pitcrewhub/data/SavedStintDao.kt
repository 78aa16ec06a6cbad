/*
 * Room data access for the saved_stints table: inserting, reading all stints or those of one race
 * or id, and updating single columns in place. Each update query also writes the caller's
 * updatedAt timestamp. A stint links to a race through raceId and stintRole, which are set
 * together and cleared together.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SavedStintDao {

    /**
     * A row whose key clashes is deleted and replaced; the returned Long is the inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateStint(stint: SavedStintEntity): Long

    @Query("SELECT * FROM saved_stints")
    suspend fun getAllStints(): List<SavedStintEntity>

    @Query("SELECT * FROM saved_stints WHERE raceId = :raceId")
    suspend fun getStintsByRaceId(raceId: Long): List<SavedStintEntity>

    /** Unlinks all stints from a race — the stints themselves are kept. */
    @Query("UPDATE saved_stints SET raceId = NULL, stintRole = NULL, updatedAt = :updatedAt WHERE raceId = :raceId")
    suspend fun unlinkStintsFromRace(raceId: Long, updatedAt: Long)

    /**
     * Returns null when no stint has this id.
     */
    @Query("SELECT * FROM saved_stints WHERE id = :id LIMIT 1")
    suspend fun getStintById(id: String): SavedStintEntity?

    @Query("UPDATE saved_stints SET comment = :comment, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateComment(id: String, comment: String?, updatedAt: Long)

    /** Assigns (or updates) the race link for a stint. */
    @Query("UPDATE saved_stints SET raceId = :raceId, stintRole = :stintRole, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateRaceAssignment(id: String, raceId: Long?, stintRole: String?, updatedAt: Long)

    @Query("UPDATE saved_stints SET tireType = :tireType, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateTireType(id: String, tireType: String?, updatedAt: Long)

    /**
     * Deleting an unknown id affects no rows and raises no error.
     */
    @Query("DELETE FROM saved_stints WHERE id = :id")
    suspend fun deleteStint(id: String)
}
