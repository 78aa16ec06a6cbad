/*
 * Room DAO for the car_info table: bulk upsert, a count, a sorted distinct name list, and
 * single-row lookups by name or id that return null when nothing matches.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CarInfoDao {
    /**
     * REPLACE overwrites any existing row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCars(cars: List<CarInfoEntity>)

    // Distinct names, sorted by name
    @Query("SELECT DISTINCT name FROM car_info ORDER BY name ASC")
    suspend fun getAllCarNames(): List<String>

    /**
     * name has no unique index, so if names repeat, LIMIT 1 returns one unspecified match.
     */
    @Query("SELECT * FROM car_info WHERE name = :name LIMIT 1")
    suspend fun getCarByName(name: String): CarInfoEntity?

    @Query("SELECT COUNT(*) FROM car_info")
    suspend fun getCarCount(): Int

    @Query("SELECT * FROM car_info WHERE id = :id LIMIT 1")
    suspend fun getCarById(id: Int): CarInfoEntity?
}
