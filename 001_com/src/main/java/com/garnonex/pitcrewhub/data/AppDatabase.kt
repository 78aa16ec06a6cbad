/*
 * Room database over four entity tables at schema version 9, exposing DAOs for player stats, car
 * info and saved laps.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [PlayerStatsHistoryEntity::class, PlayerProfileEntity::class, CarInfoEntity::class, SavedLapEntity::class], version = 9)
@ConstructedBy(AppDatabaseConstructor::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun playerStatsDao(): PlayerStatsDao
    abstract fun carInfoDao(): CarInfoDao
    abstract fun savedLapDao(): SavedLapDao
}
