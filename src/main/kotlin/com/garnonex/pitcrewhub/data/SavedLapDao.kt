/*
 * Suspend Room data access for saved laps. Each row holds a lap's time, track name and length,
 * start-line position and velocity, video link and sync offset, share metadata, and an optional
 * stint UUID. A lap is inserted whole, and targeted UPDATEs by id then change single groups of
 * columns without rewriting the row. Track identification compares a new lap with stored laps by
 * length or by start line within tolerances. Stints are formed by stamping a shared stintUuid onto
 * several laps and removed by nulling it out, which leaves the laps themselves intact.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SavedLapDao {
    /**
     * On conflict, REPLACE deletes the existing row and inserts this one; the returned Long is the
     * new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLap(lap: SavedLapEntity): Long

    @Query("SELECT * FROM saved_laps ORDER BY date DESC")
    suspend fun getAllLaps(): List<SavedLapEntity>

    /**
     * Fastest lap first.
     */
    @Query("SELECT * FROM saved_laps WHERE trackName = :trackName ORDER BY lapTimeMillis ASC")
    suspend fun getLapsByTrack(trackName: String): List<SavedLapEntity>

    /**
     * Each name appears once, in no defined order.
     */
    @Query("SELECT DISTINCT trackName FROM saved_laps")
    suspend fun getUniqueTracks(): List<String>

    /**
     * Renames every lap stored under oldName and does nothing if none match.
     */
    @Query("UPDATE saved_laps SET trackName = :newName WHERE trackName = :oldName")
    suspend fun updateTrackName(oldName: String, newName: String)

    /**
     * With length 5000 and tolerance 50, a stored 4960 matches (difference 40) but 4940 does not
     * (60); the first hit wins.
     */
    @Query("SELECT trackName FROM saved_laps WHERE ABS(trackLengthMeters - :length) < :tolerance LIMIT 1")
    suspend fun findTrackNameByLength(length: Float, tolerance: Float): String?

    /**
     * Matches a stored start line by position, optionally by track length (within 6%),
     * and by a crossing direction pointing the same way as the stored start velocity.
     */
    @Query("""
        SELECT trackName FROM saved_laps 
        WHERE ABS(startX - :x) < :coordTolerance 
          AND ABS(startZ - :z) < :coordTolerance
          AND (:trackLengthMeters <= 0 OR ABS(trackLengthMeters - :trackLengthMeters) < (:trackLengthMeters * 0.06))
          AND (startVelocityX * :velX + startVelocityZ * :velZ) > 0 
        LIMIT 1
    """)
    /**
     * Position must fall in a square of half-width coordTolerance. With trackLengthMeters 5000 the
     * 6% band is 300, so 4750 passes and 5300 fails; the default 0 skips that check. A stored
     * velocity of (1,0) accepts (0.5,0.5) but rejects (-1,0) and (0,1), since the dot product must
     * be positive.
     */
    suspend fun findTrackNameByStartLine(
        x: Float,
        z: Float,
        coordTolerance: Float,
        velX: Float,
        velZ: Float,
        trackLengthMeters: Float = 0f
    ): String?

    @Query("DELETE FROM saved_laps WHERE id = :id")
    suspend fun deleteLapById(id: Long)

    /**
     * Returns null when no lap has this id.
     */
    @Query("SELECT * FROM saved_laps WHERE id = :id LIMIT 1")
    suspend fun getLapById(id: Long): SavedLapEntity?

    @Query("UPDATE saved_laps SET sharedUuid = :sharedUuid WHERE id = :id")
    suspend fun updateSharedUuid(id: Long, sharedUuid: String?)

    /**
     * Both columns are always written together, so a null youtubeUrl clears the link while the
     * offset is still stored.
     */
    @Query("UPDATE saved_laps SET youtubeUrl = :youtubeUrl, videoSyncOffsetMs = :videoSyncOffsetMs WHERE id = :id")
    suspend fun updateVideoSync(id: Long, youtubeUrl: String?, videoSyncOffsetMs: Long)

    /**
     * The match is an exact string match, newest first.
     */
    @Query("SELECT * FROM saved_laps WHERE patchVersion = :patchVersion ORDER BY date DESC")
    suspend fun getLapsByPatch(patchVersion: String): List<SavedLapEntity>

    @Query("UPDATE saved_laps SET stintUuid = :stintUuid WHERE id = :id")
    suspend fun updateLapStintUuid(id: Long, stintUuid: String?)

    /**
     * Passing null detaches all listed laps from any stint.
     */
    @Query("UPDATE saved_laps SET stintUuid = :stintUuid WHERE id IN (:ids)")
    suspend fun updateLapsStintUuid(ids: List<Long>, stintUuid: String?)

    /**
     * Every lap in the stint is kept and only loses its stintUuid.
     */
    @Query("UPDATE saved_laps SET stintUuid = NULL WHERE stintUuid = :stintUuid")
    suspend fun clearLapsStintUuid(stintUuid: String)

    /**
     * Oldest first, giving the lap order within the stint.
     */
    @Query("SELECT * FROM saved_laps WHERE stintUuid = :stintUuid ORDER BY date ASC")
    suspend fun getLapsByStintUuid(stintUuid: String): List<SavedLapEntity>

    /**
     * Both fields are overwritten, and a null clears either one.
     */
    @Query("UPDATE saved_laps SET tireType = :tireType, shareComment = :shareComment WHERE id = :id")
    suspend fun updateShareMetadata(id: Long, tireType: String?, shareComment: String?)
}
