package com.garnonex.pitcrewhub.data

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Changing any listed entity requires raising this version, because Room compares it with the
 * schema stored on the device.
 */
@Database(
    entities = [PlayerStatsHistoryEntity::class, PlayerProfileEntity::class, CarInfoEntity::class, SavedLapEntity::class, SavedStintEntity::class, SavedRaceEntity::class],
    version = 16
)
@ConstructedBy(AppDatabaseConstructor::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun playerStatsDao(): PlayerStatsDao
    abstract fun carInfoDao(): CarInfoDao
    abstract fun savedLapDao(): SavedLapDao
    abstract fun savedStintDao(): SavedStintDao
    abstract fun savedRaceDao(): SavedRaceDao
}
