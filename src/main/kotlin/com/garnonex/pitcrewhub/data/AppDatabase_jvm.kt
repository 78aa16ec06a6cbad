/*
 * Builds the Room database for the desktop app, with its file in a .pitcrewhub folder under the
 * user's home directory.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File

/**
 * The database file lives beside the DataStore file, in ~/.pitcrewhub.
 */
fun getDatabaseBuilder(): RoomDatabase.Builder<AppDatabase> {
    val parentDir = File(System.getProperty("user.home"), ".pitcrewhub")
    // Creates the folder first so the database file can be opened at an absolute path inside it.
    if (!parentDir.exists()) parentDir.mkdirs()
    return Room.databaseBuilder<AppDatabase>(
        name = File(parentDir, "pitcrewhub.db").absolutePath,
        factory = { AppDatabaseConstructor.initialize() }
    )
}

fun getAppDatabase(): AppDatabase = appDatabase
