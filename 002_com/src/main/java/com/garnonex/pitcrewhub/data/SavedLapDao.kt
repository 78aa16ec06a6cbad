/*
 * Room data-access interface for the saved_laps table. It inserts laps and lists them by date,
 * track or patch. It edits single columns in place, such as video sync, track name and shared id.
 * It also matches a live position or a track length to a track name already stored on an earlier
 * lap.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SavedLapDao {
    /**
     * Returns the row id of the stored lap; a lap whose key clashes replaces the older row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLap(lap: SavedLapEntity): Long

    @Query("SELECT * FROM saved_laps ORDER BY date DESC")
    suspend fun getAllLaps(): List<SavedLapEntity>

    @Query("SELECT * FROM saved_laps WHERE trackName = :trackName ORDER BY lapTimeMillis ASC")
    suspend fun getLapsByTrack(trackName: String): List<SavedLapEntity>

    @Query("DELETE FROM saved_laps WHERE id = :id")
    suspend fun deleteLapById(id: Long)

    @Query("SELECT * FROM saved_laps WHERE patchVersion = :patchVersion ORDER BY date DESC")
    suspend fun getLapsByPatch(patchVersion: String): List<SavedLapEntity>

    @Query("SELECT DISTINCT trackName FROM saved_laps")
    suspend fun getUniqueTracks(): List<String>

    @Query("SELECT * FROM saved_laps WHERE id = :id LIMIT 1")
    suspend fun getLapById(id: Long): SavedLapEntity?

    @Query("UPDATE saved_laps SET youtubeUrl = :youtubeUrl, videoSyncOffsetMs = :videoSyncOffsetMs WHERE id = :id")
    suspend fun updateVideoSync(id: Long, youtubeUrl: String?, videoSyncOffsetMs: Long)
    
    /**
     * Uses a strict less-than on the absolute length gap. When several laps fall in range, the
     * query sets no order for which name comes back.
     */
    @Query("SELECT trackName FROM saved_laps WHERE ABS(trackLengthMeters - :length) < :tolerance LIMIT 1")
    suspend fun findTrackNameByLength(length: Float, tolerance: Float): String?

    @Query("""
        SELECT trackName FROM saved_laps 
        WHERE ABS(startX - :x) < :coordTolerance 
          AND ABS(startZ - :z) < :coordTolerance
          AND (:trackLengthMeters <= 0 OR ABS(trackLengthMeters - :trackLengthMeters) < (:trackLengthMeters * 0.06))
          AND (startVelocityX * :velX + startVelocityZ * :velZ) > 0 
        LIMIT 1
    """)
    /**
     * The start point must fall inside a square of side 2 × coordTolerance around (x, z). A
     * positive trackLengthMeters also requires a length within 6%, so 5000 allows values between
     * 4700 and 5300, exclusive. The dot-product test keeps only laps started heading the same way:
     * velocity (10, 0) against a stored (-5, 1) gives -50, which rejects that lap.
     */
    suspend fun findTrackNameByStartLine(x: Float, z: Float, coordTolerance: Float, velX: Float, velZ: Float, trackLengthMeters: Float = 0f): String?

    @Query("UPDATE saved_laps SET trackName = :newName WHERE trackName = :oldName")
    suspend fun updateTrackName(oldName: String, newName: String)

    @Query("UPDATE saved_laps SET sharedUuid = :sharedUuid WHERE id = :id")
    suspend fun updateSharedUuid(id: Long, sharedUuid: String)
}
