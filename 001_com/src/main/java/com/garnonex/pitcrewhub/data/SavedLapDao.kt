/*
 * Room access to saved laps. Insert returns the row id, which later calls use to attach a
 * sharedUuid, fetch or delete that lap.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SavedLapDao {
    /**
     * REPLACE overwrites a lap whose id already exists; the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLap(lap: SavedLapEntity): Long

    @Query("UPDATE saved_laps SET sharedUuid = :sharedUuid WHERE id = :id")
    suspend fun updateSharedUuid(id: Long, sharedUuid: String)

    // Timed laps first, fastest first; laps without a time (-1) last; ties newest first
    @Query("""
        SELECT * FROM saved_laps 
        ORDER BY 
            CASE WHEN timeMs = -1 THEN 1 ELSE 0 END ASC, 
            timeMs ASC, 
            timestampUtc DESC
    """)
    suspend fun getAllLaps(): List<SavedLapEntity>

    @Query("SELECT DISTINCT trackName FROM saved_laps")
    suspend fun getUniqueTracks(): List<String>

    @Query("UPDATE saved_laps SET trackName = :newName WHERE trackName = :oldName")
    suspend fun updateTrackName(oldName: String, newName: String)

    /**
     * Start position must lie within coordTolerance on both X and Z, and velocity within a fixed
     * 0.2 on both axes. For example, x=10 with tolerance 1 accepts a stored startLineX strictly
     * between 9 and 11. Returns null when nothing matches; if several rows match, which one is
     * picked is unspecified.
     */
    @Query("SELECT trackName FROM saved_laps WHERE ABS(startLineX - :x) < :coordTolerance AND ABS(startLineZ - :z) < :coordTolerance AND (ABS(startLineVX - :velX) < 0.2 AND ABS(startLineVZ - :velZ) < 0.2) AND trackName IS NOT NULL LIMIT 1")
    suspend fun findTrackNameByStartLine(x: Float, z: Float, coordTolerance: Float, velX: Float, velZ: Float): String?

    @Query("DELETE FROM saved_laps WHERE id = :id")
    suspend fun deleteLapById(id: Long)

    @Query("SELECT * FROM saved_laps WHERE id = :id LIMIT 1")
    suspend fun getLapById(id: Long): SavedLapEntity?
}
