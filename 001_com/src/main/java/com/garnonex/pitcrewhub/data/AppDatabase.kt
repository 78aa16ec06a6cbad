package com.garnonex.pitcrewhub.data

import androidx.room.RoomDatabase

/**
 * Abstract because Room generates the concrete subclass and these DAO accessors.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun playerStatsDao(): PlayerStatsDao
    abstract fun carInfoDao(): CarInfoDao
    abstract fun savedLapDao(): SavedLapDao
}
