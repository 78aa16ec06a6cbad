package com.garnonex.pitcrewhub.data

import androidx.room.RoomDatabaseConstructor

// The Room compiler generates the `actual` implementations.
@Suppress("NO_ACTUAL_FOR_EXPECT")
expect object AppDatabaseConstructor : RoomDatabaseConstructor<AppDatabase> {
    /**
     * Room calls this to build the generated database implementation.
     */
    override fun initialize(): AppDatabase
}
