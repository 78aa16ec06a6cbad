/*
 * Implements the app's Room database over six SQLite tables: per-player rating history, player
 * profiles, cars, saved laps, stints and races. When Room opens the file it asks
 * createOpenDelegate for a delegate. The delegate creates the tables on a fresh file, turns on
 * foreign keys and starts change tracking on every open, and checks the live schema table by table
 * against the expected shape. The invalidation tracker is told about the same six tables, so
 * queries that observe them learn of writes. DAO getters hand out one lazily built instance per
 * DAO type, each built with this database object.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(
    "CAST_NEVER_SUCCEEDS", 
    "UNCHECKED_CAST", 
    "DEPRECATION", 
    "REDUNDANT_PROJECTION", 
    "REMOVAL", 
    "UNREACHABLE_CODE"
)
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO field here and below is built on the first call to its getter and reused after that.
   * Kotlin's default lazy mode is synchronized, so two threads asking at once still get one
   * instance.
   */
  private val _playerStatsDao: Lazy<PlayerStatsDao> = lazy {
    PlayerStatsDao_Impl(this)
  }

  private val _carInfoDao: Lazy<CarInfoDao> = lazy {
    CarInfoDao_Impl(this)
  }

  private val _savedLapDao: Lazy<SavedLapDao> = lazy {
    SavedLapDao_Impl(this)
  }

  private val _savedStintDao: Lazy<SavedStintDao> = lazy {
    SavedStintDao_Impl(this)
  }

  private val _savedRaceDao: Lazy<SavedRaceDao> = lazy {
    SavedRaceDao_Impl(this)
  }

  /**
   * Builds the delegate Room consults while opening: the schema version to compare with the
   * file's, plus the hooks below for creating, opening, migrating and validating.
   */
  override fun createOpenDelegate(): RoomOpenDelegate {
    // 16 is the schema version of this layout. The first hash must equal the value written to
    // room_master_table in createAllTables; if either is changed without the other, the stored
    // identity no longer matches.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(16,
        "17be1656895f38314e7110c23ad52f8c", "086bcab2f1da815324b8472921fb9ae3") {
      // Runs only for a new database file. IF NOT EXISTS lets each statement pass over a table
      // that is already there. player_stats_history is created before the player_profile table it
      // references, which SQLite accepts because it checks foreign keys when rows are written, not
      // when tables are declared.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `player_stats_history` (`date` TEXT NOT NULL, `npOnlineId` TEXT NOT NULL, `entryType` TEXT NOT NULL, `driver_rating` INTEGER NOT NULL, `dr_point_ratio` REAL NOT NULL, `safety_rating` INTEGER NOT NULL, `race_count` INTEGER NOT NULL, `timestampUtc` INTEGER NOT NULL, PRIMARY KEY(`date`, `npOnlineId`, `entryType`), FOREIGN KEY(`npOnlineId`) REFERENCES `player_profile`(`npOnlineId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The child-side index lets the cascade and per-player lookups find rows by npOnlineId
        // without scanning the whole history table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_player_stats_history_npOnlineId` ON `player_stats_history` (`npOnlineId`)")
        // Profiles are keyed by userId, and every column is NOT NULL, so each insert must supply
        // all thirty values.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `player_profile` (`userId` TEXT NOT NULL, `nickname` TEXT NOT NULL, `npOnlineId` TEXT NOT NULL, `driverRating` INTEGER NOT NULL, `drPointRatio` REAL NOT NULL, `sportsmanshipRating` INTEGER NOT NULL, `collectorLevel` INTEGER NOT NULL, `license` INTEGER NOT NULL, `garageSize` INTEGER NOT NULL, `credits` INTEGER NOT NULL, `distance` INTEGER NOT NULL, `seatTime` INTEGER NOT NULL, `cleanRaceCount` INTEGER NOT NULL, `fastestLapCount` INTEGER NOT NULL, `polePositionCount` INTEGER NOT NULL, `winCount` INTEGER NOT NULL, `raceCount` INTEGER NOT NULL, `timestampUtc` INTEGER NOT NULL, `dailyRaceCount` INTEGER NOT NULL, `dailyWinCount` INTEGER NOT NULL, `dailyTop5Count` INTEGER NOT NULL, `dailyPoleCount` INTEGER NOT NULL, `dailyAvgQualifyRank` REAL NOT NULL, `dailyAvgRank` REAL NOT NULL, `wsRaceCount` INTEGER NOT NULL, `wsWinCount` INTEGER NOT NULL, `wsTop5Count` INTEGER NOT NULL, `wsPoleCount` INTEGER NOT NULL, `wsAvgQualifyRank` REAL NOT NULL, `wsAvgRank` REAL NOT NULL, PRIMARY KEY(`userId`))")
        // The unique index allows at most one profile per npOnlineId. It is also what lets that
        // column act as the parent key for the foreign key above, since SQLite requires the parent
        // columns to be the primary key or uniquely indexed. Without it, writes to
        // player_stats_history fail with a foreign key mismatch.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_player_profile_npOnlineId` ON `player_profile` (`npOnlineId`)")
        // id is the key without AUTOINCREMENT, so SQLite keeps no sequence for this table and
        // inserts carry the ids they are given.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `car_info` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `makerName` TEXT NOT NULL, `countryName` TEXT NOT NULL, `countryCode` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // AUTOINCREMENT keeps a per-table sequence, so a new lap never reuses the id of a deleted
        // one. The columns without NOT NULL are the optional ones. stintUuid has no foreign key,
        // so SQLite does not check that the stint exists, and deleting a stint leaves its laps in
        // place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_laps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER NOT NULL, `carId` INTEGER NOT NULL, `carName` TEXT NOT NULL, `trackLengthMeters` REAL NOT NULL, `trackName` TEXT NOT NULL, `lapTimeMillis` INTEGER NOT NULL, `bestLapTimeMillis` INTEGER NOT NULL, `filePath` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `startX` REAL NOT NULL, `startZ` REAL NOT NULL, `startVelocityX` REAL NOT NULL, `startVelocityZ` REAL NOT NULL, `uploaderName` TEXT, `lapNumber` INTEGER NOT NULL, `isTimeTrial` INTEGER NOT NULL, `sharedUuid` TEXT, `patchVersion` TEXT, `youtubeUrl` TEXT, `videoSyncOffsetMs` INTEGER NOT NULL, `stintUuid` TEXT, `tireType` TEXT, `shareComment` TEXT)")
        // Stints are keyed by a text id that callers supply. raceId is nullable and has no foreign
        // key to saved_races, so a stint can point at no race or at a race that has since been
        // deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_stints` (`id` TEXT NOT NULL, `tireType` TEXT, `comment` TEXT, `raceId` INTEGER, `stintRole` TEXT, `customName` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Race ids come from an AUTOINCREMENT sequence. finishPosition, notes and both video URLs
        // may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_races` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `trackName` TEXT NOT NULL, `carName` TEXT NOT NULL, `raceDate` INTEGER NOT NULL, `finishPosition` INTEGER, `totalLaps` INTEGER NOT NULL, `notes` TEXT, `videoUrl` TEXT, `qualiVideoUrl` TEXT, `createdAt` INTEGER NOT NULL)")
        // The bookkeeping table holds the schema identity Room reads on later opens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed row key makes INSERT OR REPLACE overwrite the single row instead of adding
        // another, so the table never holds more than one identity.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '17be1656895f38314e7110c23ad52f8c')")
      }

      // Drops the app tables, child before parent. With foreign keys on, dropping player_profile
      // first would make SQLite delete its rows implicitly and cascade into the history table.
      // room_master_table is left alone, and createAllTables later replaces its row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `player_stats_history`")
        connection.execSQL("DROP TABLE IF EXISTS `player_profile`")
        connection.execSQL("DROP TABLE IF EXISTS `car_info`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_laps`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_stints`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_races`")
      }

      // Nothing is seeded after creation; new tables start empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, after creation or migration.
      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite turns foreign key enforcement off by default and keeps the setting per
        // connection, so it is set again on each open. Without it, the cascade on
        // player_stats_history silently does nothing.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up the tracker's bookkeeping on this connection so that later writes to the six
        // tracked tables are recorded for observers.
        internalInitInvalidationTracker(connection)
      }

      // Runs before migration steps and removes Room's full-text sync triggers first, so migration
      // statements do not fire them.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No cleanup is needed after migration; validation follows as a separate step.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn, this builds the expected TableInfo from columns, foreign keys and
      // indices. It reads the live table with read() and compares the two. It returns at the first
      // mismatch with a message naming that table and its entity class, so one run reports at most
      // one bad table. It returns true only after all six match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsPlayerStatsHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, not-null flag, position in the primary key,
        // default value, and where the definition came from. Here date, npOnlineId and entryType
        // get positions 1, 2 and 3, matching PRIMARY KEY(date, npOnlineId, entryType). Any other
        // key order would read back differently and fail the check.
        _columnsPlayerStatsHistory.put("date", TableInfo.Column("date", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerStatsHistory.put("npOnlineId", TableInfo.Column("npOnlineId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerStatsHistory.put("entryType", TableInfo.Column("entryType", "TEXT", true, 3,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Position 0 means the column is not part of the primary key.
        _columnsPlayerStatsHistory.put("driver_rating", TableInfo.Column("driver_rating", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerStatsHistory.put("dr_point_ratio", TableInfo.Column("dr_point_ratio", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerStatsHistory.put("safety_rating", TableInfo.Column("safety_rating", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerStatsHistory.put("race_count", TableInfo.Column("race_count", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerStatsHistory.put("timestampUtc", TableInfo.Column("timestampUtc", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayerStatsHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are the parent table, the ON DELETE action, the ON UPDATE action, the
        // child columns and the parent columns. They must mirror the FOREIGN KEY clause in
        // createAllTables exactly.
        _foreignKeysPlayerStatsHistory.add(TableInfo.ForeignKey("player_profile", "CASCADE",
            "NO ACTION", listOf("npOnlineId"), listOf("npOnlineId")))
        val _indicesPlayerStatsHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        // The arguments are name, unique flag, columns and sort orders. false matches the plain
        // CREATE INDEX above.
        _indicesPlayerStatsHistory.add(TableInfo.Index("index_player_stats_history_npOnlineId",
            false, listOf("npOnlineId"), listOf("ASC")))
        val _infoPlayerStatsHistory: TableInfo = TableInfo("player_stats_history",
            _columnsPlayerStatsHistory, _foreignKeysPlayerStatsHistory, _indicesPlayerStatsHistory)
        // Introspects the table as it currently exists in the file.
        val _existingPlayerStatsHistory: TableInfo = read(connection, "player_stats_history")
        // TableInfo equality covers name, columns, foreign keys and indices. A changed type, a
        // nullability flip or a changed key position in any column is enough to fail.
        if (!_infoPlayerStatsHistory.equals(_existingPlayerStatsHistory)) {
          // trimMargin strips the leading "|" markers, so the message reads as separate Expected
          // and Found lines, each followed by the printed TableInfo.
          return RoomOpenDelegate.ValidationResult(false, """
              |player_stats_history(com.garnonex.pitcrewhub.data.PlayerStatsHistoryEntity).
               | Expected:
              |""".trimMargin() + _infoPlayerStatsHistory + """
              |
               | Found:
              |""".trimMargin() + _existingPlayerStatsHistory)
        }
        val _columnsPlayerProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // userId has key position 1, the table's whole primary key.
        _columnsPlayerProfile.put("userId", TableInfo.Column("userId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // npOnlineId is outside the primary key (position 0). Its uniqueness is checked through
        // the index entry below, not here.
        _columnsPlayerProfile.put("npOnlineId", TableInfo.Column("npOnlineId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("driverRating", TableInfo.Column("driverRating", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("drPointRatio", TableInfo.Column("drPointRatio", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("sportsmanshipRating", TableInfo.Column("sportsmanshipRating",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("collectorLevel", TableInfo.Column("collectorLevel", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("license", TableInfo.Column("license", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("garageSize", TableInfo.Column("garageSize", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("credits", TableInfo.Column("credits", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("distance", TableInfo.Column("distance", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("seatTime", TableInfo.Column("seatTime", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("cleanRaceCount", TableInfo.Column("cleanRaceCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("fastestLapCount", TableInfo.Column("fastestLapCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("polePositionCount", TableInfo.Column("polePositionCount",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("winCount", TableInfo.Column("winCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("raceCount", TableInfo.Column("raceCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("timestampUtc", TableInfo.Column("timestampUtc", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("dailyRaceCount", TableInfo.Column("dailyRaceCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("dailyWinCount", TableInfo.Column("dailyWinCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("dailyTop5Count", TableInfo.Column("dailyTop5Count", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("dailyPoleCount", TableInfo.Column("dailyPoleCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("dailyAvgQualifyRank", TableInfo.Column("dailyAvgQualifyRank",
            "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("dailyAvgRank", TableInfo.Column("dailyAvgRank", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("wsRaceCount", TableInfo.Column("wsRaceCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("wsWinCount", TableInfo.Column("wsWinCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("wsTop5Count", TableInfo.Column("wsTop5Count", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("wsPoleCount", TableInfo.Column("wsPoleCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("wsAvgQualifyRank", TableInfo.Column("wsAvgQualifyRank", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("wsAvgRank", TableInfo.Column("wsAvgRank", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The set is empty because player_profile is the parent side of the only foreign key and
        // declares none of its own.
        val _foreignKeysPlayerProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlayerProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        // true must match CREATE UNIQUE INDEX. A non-unique index here would fail validation, and
        // in the database it would break the parent key of player_stats_history.
        _indicesPlayerProfile.add(TableInfo.Index("index_player_profile_npOnlineId", true,
            listOf("npOnlineId"), listOf("ASC")))
        val _infoPlayerProfile: TableInfo = TableInfo("player_profile", _columnsPlayerProfile,
            _foreignKeysPlayerProfile, _indicesPlayerProfile)
        val _existingPlayerProfile: TableInfo = read(connection, "player_profile")
        if (!_infoPlayerProfile.equals(_existingPlayerProfile)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |player_profile(com.garnonex.pitcrewhub.data.PlayerProfileEntity).
               | Expected:
              |""".trimMargin() + _infoPlayerProfile + """
              |
               | Found:
              |""".trimMargin() + _existingPlayerProfile)
        }
        val _columnsCarInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // car_info has a single-column integer key and no foreign keys or indices, so only its
        // columns are compared.
        _columnsCarInfo.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarInfo.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarInfo.put("makerName", TableInfo.Column("makerName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarInfo.put("countryName", TableInfo.Column("countryName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCarInfo.put("countryCode", TableInfo.Column("countryCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCarInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCarInfo: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCarInfo: TableInfo = TableInfo("car_info", _columnsCarInfo, _foreignKeysCarInfo,
            _indicesCarInfo)
        val _existingCarInfo: TableInfo = read(connection, "car_info")
        if (!_infoCarInfo.equals(_existingCarInfo)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |car_info(com.garnonex.pitcrewhub.data.CarInfoEntity).
               | Expected:
              |""".trimMargin() + _infoCarInfo + """
              |
               | Found:
              |""".trimMargin() + _existingCarInfo)
        }
        val _columnsSavedLaps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The id flags match the other keyed tables; the AUTOINCREMENT keyword does not appear in
        // the column description.
        _columnsSavedLaps.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("date", TableInfo.Column("date", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("carId", TableInfo.Column("carId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("carName", TableInfo.Column("carName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("trackLengthMeters", TableInfo.Column("trackLengthMeters", "REAL",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("trackName", TableInfo.Column("trackName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("lapTimeMillis", TableInfo.Column("lapTimeMillis", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("bestLapTimeMillis", TableInfo.Column("bestLapTimeMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("fileSize", TableInfo.Column("fileSize", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("startX", TableInfo.Column("startX", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("startZ", TableInfo.Column("startZ", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("startVelocityX", TableInfo.Column("startVelocityX", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("startVelocityZ", TableInfo.Column("startVelocityZ", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // false matches a column declared without NOT NULL. Each optional saved_laps column below
        // follows the same pattern.
        _columnsSavedLaps.put("uploaderName", TableInfo.Column("uploaderName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("lapNumber", TableInfo.Column("lapNumber", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // isTimeTrial is stored as a non-null INTEGER.
        _columnsSavedLaps.put("isTimeTrial", TableInfo.Column("isTimeTrial", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("sharedUuid", TableInfo.Column("sharedUuid", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("patchVersion", TableInfo.Column("patchVersion", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("youtubeUrl", TableInfo.Column("youtubeUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("videoSyncOffsetMs", TableInfo.Column("videoSyncOffsetMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Only the nullable column is described here; the empty foreign key set below confirms
        // that the link to stints is not checked by SQLite.
        _columnsSavedLaps.put("stintUuid", TableInfo.Column("stintUuid", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("tireType", TableInfo.Column("tireType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("shareComment", TableInfo.Column("shareComment", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavedLaps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedLaps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSavedLaps: TableInfo = TableInfo("saved_laps", _columnsSavedLaps,
            _foreignKeysSavedLaps, _indicesSavedLaps)
        val _existingSavedLaps: TableInfo = read(connection, "saved_laps")
        if (!_infoSavedLaps.equals(_existingSavedLaps)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |saved_laps(com.garnonex.pitcrewhub.data.SavedLapEntity).
               | Expected:
              |""".trimMargin() + _infoSavedLaps + """
              |
               | Found:
              |""".trimMargin() + _existingSavedLaps)
        }
        val _columnsSavedStints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The stint key is TEXT, unlike the integer keys of the other saved tables.
        _columnsSavedStints.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedStints.put("tireType", TableInfo.Column("tireType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedStints.put("comment", TableInfo.Column("comment", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // raceId is nullable, and no foreign key is expected for it.
        _columnsSavedStints.put("raceId", TableInfo.Column("raceId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedStints.put("stintRole", TableInfo.Column("stintRole", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedStints.put("customName", TableInfo.Column("customName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedStints.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedStints.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavedStints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedStints: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSavedStints: TableInfo = TableInfo("saved_stints", _columnsSavedStints,
            _foreignKeysSavedStints, _indicesSavedStints)
        val _existingSavedStints: TableInfo = read(connection, "saved_stints")
        if (!_infoSavedStints.equals(_existingSavedStints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |saved_stints(com.garnonex.pitcrewhub.data.SavedStintEntity).
               | Expected:
              |""".trimMargin() + _infoSavedStints + """
              |
               | Found:
              |""".trimMargin() + _existingSavedStints)
        }
        val _columnsSavedRaces: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSavedRaces.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedRaces.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedRaces.put("trackName", TableInfo.Column("trackName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedRaces.put("carName", TableInfo.Column("carName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedRaces.put("raceDate", TableInfo.Column("raceDate", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // finishPosition is the only nullable integer column in saved_races.
        _columnsSavedRaces.put("finishPosition", TableInfo.Column("finishPosition", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedRaces.put("totalLaps", TableInfo.Column("totalLaps", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedRaces.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedRaces.put("videoUrl", TableInfo.Column("videoUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedRaces.put("qualiVideoUrl", TableInfo.Column("qualiVideoUrl", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedRaces.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavedRaces: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedRaces: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSavedRaces: TableInfo = TableInfo("saved_races", _columnsSavedRaces,
            _foreignKeysSavedRaces, _indicesSavedRaces)
        val _existingSavedRaces: TableInfo = read(connection, "saved_races")
        if (!_infoSavedRaces.equals(_existingSavedRaces)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |saved_races(com.garnonex.pitcrewhub.data.SavedRaceEntity).
               | Expected:
              |""".trimMargin() + _infoSavedRaces + """
              |
               | Found:
              |""".trimMargin() + _existingSavedRaces)
        }
        // Reached only when all six tables match; a null message accompanies success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Every table named here is watched for writes. A table left off the list would change without
   * telling its observers. The shadow-table map is empty because no full-text tables are created,
   * and the view map is empty because no views are created.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "player_stats_history",
        "player_profile", "car_info", "saved_laps", "saved_stints", "saved_races")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares, so Room can
   * check that those converters were supplied. SavedRaceDao_Impl exposes its list as a property
   * instead of a function call.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PlayerStatsDao::class, PlayerStatsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CarInfoDao::class, CarInfoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedLapDao::class, SavedLapDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedStintDao::class, SavedStintDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedRaceDao::class, SavedRaceDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are registered.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * This class contributes no automatic migrations, so any upgrade from an earlier version has to
   * come from migrations given to the database builder.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: 
      Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each getter returns the instance its lazy field holds, creating it on first use.
   */
  public override fun playerStatsDao(): PlayerStatsDao = _playerStatsDao.value

  public override fun carInfoDao(): CarInfoDao = _carInfoDao.value

  public override fun savedLapDao(): SavedLapDao = _savedLapDao.value

  public override fun savedStintDao(): SavedStintDao = _savedStintDao.value

  public override fun savedRaceDao(): SavedRaceDao = _savedRaceDao.value
}
