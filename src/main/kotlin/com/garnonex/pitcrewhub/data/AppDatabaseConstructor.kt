package com.garnonex.pitcrewhub.data

import androidx.room.RoomDatabaseConstructor

// Hands Room the generated implementation, AppDatabase_Impl.
object AppDatabaseConstructor : RoomDatabaseConstructor<AppDatabase> {
    /**
     * Room calls this to build the generated database implementation.
     */
    override fun initialize(): AppDatabase = AppDatabase_Impl()
}
