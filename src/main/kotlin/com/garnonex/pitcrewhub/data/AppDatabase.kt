package com.garnonex.pitcrewhub.data

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlinx.coroutines.Dispatchers

/**
 * The version here must equal the highest end version in ALL_MIGRATIONS; raising it without a
 * matching migration sends existing installs through the destructive fallback below.
 */
@Database(
    entities = [PlayerStatsHistoryEntity::class, PlayerProfileEntity::class, CarInfoEntity::class, SavedLapEntity::class, SavedStintEntity::class, SavedRaceEntity::class],
    version = 16
)
/**
 * Room's multiplatform setup instantiates the generated implementation through the named
 * constructor object rather than by reflection.
 */
@ConstructedBy(AppDatabaseConstructor::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the bodies of these accessors in its implementation subclass.
     */
    abstract fun playerStatsDao(): PlayerStatsDao
    abstract fun carInfoDao(): CarInfoDao
    abstract fun savedLapDao(): SavedLapDao
    abstract fun savedStintDao(): SavedStintDao
    abstract fun savedRaceDao(): SavedRaceDao
}

/**
 * Any returned row means the table exists; LIMIT 1 and the break keep this to a single step, and
 * an empty result leaves the answer false.
 */
internal fun SQLiteConnection.hasTable(tableName: String): Boolean =
    prepare("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = '$tableName' LIMIT 1").use { stmt ->
        var has = false
        while (stmt.step()) { has = true; break }
        has
    }

/**
 * Returns false for a missing table before it queries the table's columns.
 */
private fun SQLiteConnection.hasColumn(tableName: String, columnName: String): Boolean {
    if (!hasTable(tableName)) return false
    return prepare("PRAGMA table_info(`$tableName`)").use { stmt ->
        while (stmt.step()) {
            // In each table_info row, index 1 holds the column name, and names compare
            // case-insensitively, as SQLite identifiers do, so an existing "StartX" counts as
            // "startX".
            if (stmt.getText(1).equals(columnName, ignoreCase = true)) return true
        }
        false
    }
}

/**
 * Both guards make repeated calls harmless, which is what lets the same column list be replayed by
 * several migrations. Any NOT NULL definition passed in needs a DEFAULT, because SQLite refuses to
 * add a NOT NULL column without a non-null default.
 */
private fun SQLiteConnection.addColumnIfNotExists(tableName: String, columnName: String, columnDef: String) {
    if (!hasTable(tableName)) return
    if (hasColumn(tableName, columnName)) return
    execSQL("ALTER TABLE `$tableName` ADD COLUMN `$columnName` $columnDef")
}

/** Idempotently creates the stint/race tables and adds any missing columns. */
fun SQLiteConnection.ensureStintAndRaceTablesAndColumns() {
    // saved_laps is only extended here, never created; on a database without it, this whole block
    // is skipped.
    if (hasTable("saved_laps")) {
        addColumnIfNotExists("saved_laps", "startX", "REAL NOT NULL DEFAULT 0.0")
        addColumnIfNotExists("saved_laps", "startZ", "REAL NOT NULL DEFAULT 0.0")
        addColumnIfNotExists("saved_laps", "startVelocityX", "REAL NOT NULL DEFAULT 0.0")
        addColumnIfNotExists("saved_laps", "startVelocityZ", "REAL NOT NULL DEFAULT 0.0")
        addColumnIfNotExists("saved_laps", "uploaderName", "TEXT")
        addColumnIfNotExists("saved_laps", "lapNumber", "INTEGER NOT NULL DEFAULT 0")
        addColumnIfNotExists("saved_laps", "isTimeTrial", "INTEGER NOT NULL DEFAULT 0")
        addColumnIfNotExists("saved_laps", "sharedUuid", "TEXT")
        addColumnIfNotExists("saved_laps", "patchVersion", "TEXT")
        addColumnIfNotExists("saved_laps", "youtubeUrl", "TEXT")
        addColumnIfNotExists("saved_laps", "videoSyncOffsetMs", "INTEGER NOT NULL DEFAULT 0")
        addColumnIfNotExists("saved_laps", "stintUuid", "TEXT")
        addColumnIfNotExists("saved_laps", "tireType", "TEXT")
        addColumnIfNotExists("saved_laps", "shareComment", "TEXT")
    }
    // Creating the table with its full current shape, then adding each column, handles both cases.
    // On a fresh create, every following add is a no-op; on an older saved_stints table, the
    // CREATE is skipped and only the missing columns are added.
    execSQL(
        "CREATE TABLE IF NOT EXISTS `saved_stints` (" +
            "`id` TEXT NOT NULL, `tireType` TEXT, `comment` TEXT, `raceId` INTEGER, " +
            "`stintRole` TEXT, `customName` TEXT, `createdAt` INTEGER NOT NULL DEFAULT 0, " +
            "`updatedAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))"
    )
    // Example: an existing saved_stints that lacks stintRole and customName gets just those two
    // columns, and createdAt/updatedAt are filled with 0 for existing rows.
    addColumnIfNotExists("saved_stints", "tireType", "TEXT")
    addColumnIfNotExists("saved_stints", "comment", "TEXT")
    addColumnIfNotExists("saved_stints", "raceId", "INTEGER")
    addColumnIfNotExists("saved_stints", "stintRole", "TEXT")
    addColumnIfNotExists("saved_stints", "customName", "TEXT")
    addColumnIfNotExists("saved_stints", "createdAt", "INTEGER NOT NULL DEFAULT 0")
    addColumnIfNotExists("saved_stints", "updatedAt", "INTEGER NOT NULL DEFAULT 0")
    // Same create-then-patch pattern as saved_stints; id is an AUTOINCREMENT key, so SQLite never
    // reuses the ids of deleted races.
    execSQL(
        "CREATE TABLE IF NOT EXISTS `saved_races` (" +
            "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL DEFAULT '', " +
            "`trackName` TEXT NOT NULL DEFAULT '', `carName` TEXT NOT NULL DEFAULT '', " +
            "`raceDate` INTEGER NOT NULL DEFAULT 0, `finishPosition` INTEGER, " +
            "`totalLaps` INTEGER NOT NULL DEFAULT 0, `notes` TEXT, `videoUrl` TEXT, " +
            "`qualiVideoUrl` TEXT, `createdAt` INTEGER NOT NULL DEFAULT 0)"
    )
    addColumnIfNotExists("saved_races", "name", "TEXT NOT NULL DEFAULT ''")
    addColumnIfNotExists("saved_races", "trackName", "TEXT NOT NULL DEFAULT ''")
    addColumnIfNotExists("saved_races", "carName", "TEXT NOT NULL DEFAULT ''")
    addColumnIfNotExists("saved_races", "raceDate", "INTEGER NOT NULL DEFAULT 0")
    addColumnIfNotExists("saved_races", "finishPosition", "INTEGER")
    addColumnIfNotExists("saved_races", "totalLaps", "INTEGER NOT NULL DEFAULT 0")
    addColumnIfNotExists("saved_races", "notes", "TEXT")
    addColumnIfNotExists("saved_races", "videoUrl", "TEXT")
    addColumnIfNotExists("saved_races", "qualiVideoUrl", "TEXT")
    addColumnIfNotExists("saved_races", "createdAt", "INTEGER NOT NULL DEFAULT 0")
    // player_profile is patched only if present; these counters and averages default to 0 or 0.0
    // for existing profiles.
    if (hasTable("player_profile")) {
        addColumnIfNotExists("player_profile", "dailyRaceCount", "INTEGER NOT NULL DEFAULT 0")
        addColumnIfNotExists("player_profile", "dailyWinCount", "INTEGER NOT NULL DEFAULT 0")
        addColumnIfNotExists("player_profile", "dailyTop5Count", "INTEGER NOT NULL DEFAULT 0")
        addColumnIfNotExists("player_profile", "dailyPoleCount", "INTEGER NOT NULL DEFAULT 0")
        addColumnIfNotExists("player_profile", "dailyAvgQualifyRank", "REAL NOT NULL DEFAULT 0.0")
        addColumnIfNotExists("player_profile", "dailyAvgRank", "REAL NOT NULL DEFAULT 0.0")
        addColumnIfNotExists("player_profile", "wsRaceCount", "INTEGER NOT NULL DEFAULT 0")
        addColumnIfNotExists("player_profile", "wsWinCount", "INTEGER NOT NULL DEFAULT 0")
        addColumnIfNotExists("player_profile", "wsTop5Count", "INTEGER NOT NULL DEFAULT 0")
        addColumnIfNotExists("player_profile", "wsPoleCount", "INTEGER NOT NULL DEFAULT 0")
        addColumnIfNotExists("player_profile", "wsAvgQualifyRank", "REAL NOT NULL DEFAULT 0.0")
        addColumnIfNotExists("player_profile", "wsAvgRank", "REAL NOT NULL DEFAULT 0.0")
    }
    // IF EXISTS makes both drops no-ops on databases that never had these indices, so the routine
    // can run at any step and always ends with neither index present.
    execSQL("DROP INDEX IF EXISTS `index_saved_laps_stintUuid`")
    execSQL("DROP INDEX IF EXISTS `index_saved_stints_raceId`")
}

/**
 * Running through the guarded helper means an install that already has these columns, or has no
 * saved_laps table, passes without error.
 */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(connection: SQLiteConnection) {
        connection.addColumnIfNotExists("saved_laps", "startX", "REAL NOT NULL DEFAULT 0.0")
        connection.addColumnIfNotExists("saved_laps", "startZ", "REAL NOT NULL DEFAULT 0.0")
        connection.addColumnIfNotExists("saved_laps", "startVelocityX", "REAL NOT NULL DEFAULT 0.0")
        connection.addColumnIfNotExists("saved_laps", "startVelocityZ", "REAL NOT NULL DEFAULT 0.0")
    }
}

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(connection: SQLiteConnection) {
        connection.addColumnIfNotExists("saved_laps", "uploaderName", "TEXT")
    }
}

val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(connection: SQLiteConnection) {
        connection.addColumnIfNotExists("saved_laps", "lapNumber", "INTEGER NOT NULL DEFAULT 0")
        connection.addColumnIfNotExists("saved_laps", "isTimeTrial", "INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(connection: SQLiteConnection) {
        connection.addColumnIfNotExists("saved_laps", "sharedUuid", "TEXT")
    }
}

/**
 * The table is rebuilt because ALTER TABLE cannot change a primary key or add a foreign key. A new
 * table is created, old rows are copied, the old table is dropped and the new one is renamed into
 * place.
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
        // Every copied row gets entryType 'FIRST'. INSERT OR IGNORE drops any row whose (date,
        // npOnlineId, 'FIRST') key repeats one already copied.
        if (connection.hasTable("player_stats_history")) {
            connection.execSQL("""
                INSERT OR IGNORE INTO player_stats_history_new (date, npOnlineId, entryType, driver_rating, dr_point_ratio, safety_rating, race_count, timestampUtc)
                SELECT date, npOnlineId, 'FIRST', driver_rating, dr_point_ratio, safety_rating, race_count, timestampUtc FROM player_stats_history
            """.trimIndent())
            connection.execSQL("DROP TABLE IF EXISTS player_stats_history")
        }
        // The rename runs in both branches, so a database without the old table still ends with an
        // empty player_stats_history.
        connection.execSQL("ALTER TABLE player_stats_history_new RENAME TO player_stats_history")
        // This index on the foreign-key column lets lookups by npOnlineId, including the ON DELETE
        // CASCADE from player_profile, avoid a full table scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS index_player_stats_history_npOnlineId ON player_stats_history(npOnlineId)")
    }
}

val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(connection: SQLiteConnection) {
        connection.addColumnIfNotExists("saved_laps", "patchVersion", "TEXT")
    }
}

val MIGRATION_10_11 = object : Migration(10, 11) {
    override fun migrate(connection: SQLiteConnection) {
        connection.addColumnIfNotExists("saved_laps", "youtubeUrl", "TEXT")
        connection.addColumnIfNotExists("saved_laps", "videoSyncOffsetMs", "INTEGER NOT NULL DEFAULT 0")
    }
}

/**
 * Steps 11→12 through 15→16 all replay the same routine. A version-11 database runs it five times,
 * and every run after the first finds nothing left to add.
 */
val MIGRATION_11_12 = object : Migration(11, 12) {
    override fun migrate(connection: SQLiteConnection) {
        connection.ensureStintAndRaceTablesAndColumns()
    }
}

val MIGRATION_12_13 = object : Migration(12, 13) {
    override fun migrate(connection: SQLiteConnection) {
        connection.ensureStintAndRaceTablesAndColumns()
    }
}

val MIGRATION_13_14 = object : Migration(13, 14) {
    override fun migrate(connection: SQLiteConnection) {
        connection.ensureStintAndRaceTablesAndColumns()
    }
}

val MIGRATION_14_15 = object : Migration(14, 15) {
    override fun migrate(connection: SQLiteConnection) {
        connection.ensureStintAndRaceTablesAndColumns()
    }
}

val MIGRATION_15_16 = object : Migration(15, 16) {
    override fun migrate(connection: SQLiteConnection) {
        connection.ensureStintAndRaceTablesAndColumns()
    }
}

/**
 * Room chains these by their start and end versions; for example, a version-9 database runs 9→10,
 * 10→11 and then the five ensure steps. A database below version 4 has no path and falls through
 * to the destructive fallback.
 */
val ALL_MIGRATIONS: Array<Migration> = arrayOf(
    MIGRATION_4_5,
    MIGRATION_5_6,
    MIGRATION_6_7,
    MIGRATION_7_8,
    MIGRATION_8_9,
    MIGRATION_9_10,
    MIGRATION_10_11,
    MIGRATION_11_12,
    MIGRATION_12_13,
    MIGRATION_13_14,
    MIGRATION_14_15,
    MIGRATION_15_16,
)

/**
 * Built once, on first access. Passing true to fallbackToDestructiveMigration lets Room drop all
 * tables and recreate the schema when no migration covers the stored version, which loses saved
 * laps, stints and races.
 */
val appDatabase: AppDatabase by lazy {
    getDatabaseBuilder()
        .addMigrations(*ALL_MIGRATIONS)
        .setDriver(SmoothMigrationSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
        .fallbackToDestructiveMigration(true)
        .build()
}
