/*
 * Defines the Room database of four entity tables at schema version 11, the schema steps that
 * bring files from version 4 up to it, and a single shared instance. The builder receives every
 * migration, so Room can chain them, for example running 8→9, 9→10 and 10→11 for a version 8 file.
 * Queries run on the IO dispatcher through the bundled SQLite driver. A version with no migration
 * path is rebuilt empty rather than failing.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import kotlinx.coroutines.Dispatchers

/**
 * This version must equal the end of the last migration passed to the builder, so raising it needs
 * a matching Migration added there.
 */
@Database(entities = [PlayerStatsHistoryEntity::class, PlayerProfileEntity::class, CarInfoEntity::class, SavedLapEntity::class], version = 11)
@ConstructedBy(AppDatabaseConstructor::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun playerStatsDao(): PlayerStatsDao
    abstract fun carInfoDao(): CarInfoDao
    abstract fun savedLapDao(): SavedLapDao
}

/**
 * SQLite only accepts NOT NULL on an added column when it has a DEFAULT, so existing laps get 0.0
 * for each start value.
 */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN startX REAL NOT NULL DEFAULT 0.0")
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN startZ REAL NOT NULL DEFAULT 0.0")
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN startVelocityX REAL NOT NULL DEFAULT 0.0")
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN startVelocityZ REAL NOT NULL DEFAULT 0.0")
    }
}

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN uploaderName TEXT")
    }
}

val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN lapNumber INTEGER NOT NULL DEFAULT 0")
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN isTimeTrial INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN sharedUuid TEXT")
    }
}

/**
 * SQLite cannot change a primary key in place, so the table is rebuilt: create the new shape,
 * copy, drop the old table and rename.
 */
val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("""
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
        """.trimIndent())
        // Every existing row is tagged 'FIRST'; any row whose (date, npOnlineId, entryType)
        // repeats an earlier one is skipped instead of aborting the migration.
        connection.execSQL("""
            INSERT OR IGNORE INTO player_stats_history_new (date, npOnlineId, entryType, driver_rating, dr_point_ratio, safety_rating, race_count, timestampUtc)
            SELECT date, npOnlineId, 'FIRST', driver_rating, dr_point_ratio, safety_rating, race_count, timestampUtc FROM player_stats_history
        """.trimIndent())
        connection.execSQL("DROP TABLE IF EXISTS player_stats_history")
        connection.execSQL("ALTER TABLE player_stats_history_new RENAME TO player_stats_history")
        // Dropping the old table also drops its indexes, so the npOnlineId index is created again
        // on the renamed table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS index_player_stats_history_npOnlineId ON player_stats_history(npOnlineId)")
    }
}

val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN patchVersion TEXT")
    }
}

val MIGRATION_10_11 = object : Migration(10, 11) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN youtubeUrl TEXT")
        // Existing laps start with a zero sync offset.
        connection.execSQL("ALTER TABLE saved_laps ADD COLUMN videoSyncOffsetMs INTEGER NOT NULL DEFAULT 0")
    }
}

/**
 * Built on first access, and that one instance is reused by every caller.
 */
val appDatabase by lazy {
    getDatabaseBuilder()
        .addMigrations(MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11)
        .setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
        .fallbackToDestructiveMigration(true)
        .build()
}
