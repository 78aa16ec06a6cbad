/*
 * Builds the app's single Room database lazily, registering migrations that add saved-lap columns
 * from version 4 up to 8 and rebuild the player stats history table for 9. Room runs each
 * migration in order along the path from the stored version to 9; a version with no such path,
 * such as 3, falls back to dropping and recreating every table. Queries run on the IO dispatcher
 * through the bundled SQLite driver.
 */
@file:JvmName("AppDatabaseKt")

package com.garnonex.pitcrewhub.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import kotlinx.coroutines.Dispatchers

private val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(connection: SQLiteConnection) {
        // ALTER TABLE needs a default for a NOT NULL column, so existing laps get 0.0 for each
        // start position and velocity value.
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN startX REAL NOT NULL DEFAULT 0.0")
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN startZ REAL NOT NULL DEFAULT 0.0")
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN startVelocityX REAL NOT NULL DEFAULT 0.0")
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN startVelocityZ REAL NOT NULL DEFAULT 0.0")
    }
}

private val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(connection: SQLiteConnection) {
        // Nullable with no default, so laps saved before version 6 read back with a null uploader.
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN uploaderName TEXT")
    }
}

private val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(connection: SQLiteConnection) {
        // Old laps become lap 0 and, with isTimeTrial stored as 0, not a time trial.
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN lapNumber INTEGER NOT NULL DEFAULT 0")
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN isTimeTrial INTEGER NOT NULL DEFAULT 0")
    }
}

private val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN sharedUuid TEXT")
    }
}

/**
 * MIGRATION_8_9: Rebuilds player_stats_history with entryType as part of the primary key.
 * Creates player_stats_history_new with the full schema including entryType, copies all
 * existing rows (inserting them as 'FIRST' type), then swaps names.
 */
private val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL(
            """
            CREATE TABLE IF NOT EXISTS player_stats_history_new (
                date TEXT NOT NULL,
                npOnlineId TEXT NOT NULL,
                entryType TEXT NOT NULL DEFAULT 'FIRST',
                driver_rating INTEGER NOT NULL,
                dr_point_ratio REAL NOT NULL,
                safety_rating INTEGER NOT NULL,
                race_count INTEGER NOT NULL,
                timestampUtc INTEGER NOT NULL,
                PRIMARY KEY (date, npOnlineId, entryType),
                FOREIGN KEY (npOnlineId) REFERENCES player_profile(npOnlineId) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        // INSERT OR IGNORE keeps any row already in player_stats_history_new rather than failing,
        // since the CREATE above uses IF NOT EXISTS.
        connection.execSQL(
            """
            INSERT OR IGNORE INTO player_stats_history_new (date, npOnlineId, entryType, driver_rating, dr_point_ratio, safety_rating, race_count, timestampUtc)
            SELECT date, npOnlineId, 'FIRST', driver_rating, dr_point_ratio, safety_rating, race_count, timestampUtc FROM player_stats_history
            """.trimIndent()
        )
        // The old table is dropped first because the rename cannot take a name that is still in
        // use.
        connection.execSQL("DROP TABLE IF EXISTS player_stats_history")
        connection.execSQL("ALTER TABLE player_stats_history_new RENAME TO player_stats_history")
        // The rebuilt table has no index of its own, so the npOnlineId index is created after the
        // rename.
        connection.execSQL("CREATE INDEX IF NOT EXISTS index_player_stats_history_npOnlineId ON player_stats_history(npOnlineId)")
    }
}

/** Lazily-built database singleton. */
val appDatabase: AppDatabase by lazy {
    // lazy's default mode synchronizes the first build across threads, and every later access
    // returns the same instance.
    getDatabaseBuilder()
        .addMigrations(MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9)
        .setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
        .fallbackToDestructiveMigration(dropAllTables = true)
        .build()
}
