/*
 * Declares Room queries for the saved_races table: insert or replace a race, fetch one by id or
 * all races newest first, delete by id, and rewrite a race's editable fields in place.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SavedRaceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRace(race: SavedRaceEntity): Long

    @Query("SELECT * FROM saved_races WHERE id = :id LIMIT 1")
    suspend fun getRaceById(id: Long): SavedRaceEntity?

    @Query("SELECT * FROM saved_races ORDER BY raceDate DESC, createdAt DESC")
    suspend fun getAllRaces(): List<SavedRaceEntity>

    @Query("DELETE FROM saved_races WHERE id = :id")
    suspend fun deleteRace(id: Long)

    /**
     * Every listed column is set on each call, so omitting the video arguments writes null over
     * any stored URLs.
     */
    @Query("UPDATE saved_races SET name = :name, notes = :notes, finishPosition = :finishPosition, videoUrl = :videoUrl, qualiVideoUrl = :qualiVideoUrl WHERE id = :id")
    suspend fun updateRaceInfo(id: Long, name: String, notes: String?, finishPosition: Int?, videoUrl: String? = null, qualiVideoUrl: String? = null)
}
