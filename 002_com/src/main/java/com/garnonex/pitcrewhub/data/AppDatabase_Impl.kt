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
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val playerStatsDaoLazy: Lazy<PlayerStatsDao> = lazy {
    PlayerStatsDao_Impl(this)
  }

  private val carInfoDaoLazy: Lazy<CarInfoDao> = lazy {
    CarInfoDao_Impl(this)
  }

  private val savedLapDaoLazy: Lazy<SavedLapDao> = lazy {
    SavedLapDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(11,
        "bc77b8845b53c6dc8c9a9351e7b9bac4", "0feba6763a8a4ef681daead4fd05f2c0") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `player_stats_history` (`date` TEXT NOT NULL, `npOnlineId` TEXT NOT NULL, `entryType` TEXT NOT NULL, `driver_rating` INTEGER NOT NULL, `dr_point_ratio` REAL NOT NULL, `safety_rating` INTEGER NOT NULL, `race_count` INTEGER NOT NULL, `timestampUtc` INTEGER NOT NULL, PRIMARY KEY(`date`, `npOnlineId`, `entryType`), FOREIGN KEY(`npOnlineId`) REFERENCES `player_profile`(`npOnlineId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_player_stats_history_npOnlineId` ON `player_stats_history` (`npOnlineId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `player_profile` (`userId` TEXT NOT NULL, `nickname` TEXT NOT NULL, `npOnlineId` TEXT NOT NULL, `driverRating` INTEGER NOT NULL, `drPointRatio` REAL NOT NULL, `sportsmanshipRating` INTEGER NOT NULL, `collectorLevel` INTEGER NOT NULL, `license` INTEGER NOT NULL, `garageSize` INTEGER NOT NULL, `credits` INTEGER NOT NULL, `distance` INTEGER NOT NULL, `seatTime` INTEGER NOT NULL, `cleanRaceCount` INTEGER NOT NULL, `fastestLapCount` INTEGER NOT NULL, `polePositionCount` INTEGER NOT NULL, `winCount` INTEGER NOT NULL, `raceCount` INTEGER NOT NULL, `timestampUtc` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_player_profile_npOnlineId` ON `player_profile` (`npOnlineId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `car_info` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `makerName` TEXT NOT NULL, `countryName` TEXT NOT NULL, `countryCode` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_laps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER NOT NULL, `carId` INTEGER NOT NULL, `carName` TEXT NOT NULL, `trackLengthMeters` REAL NOT NULL, `trackName` TEXT NOT NULL, `lapTimeMillis` INTEGER NOT NULL, `bestLapTimeMillis` INTEGER NOT NULL, `filePath` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `startX` REAL NOT NULL, `startZ` REAL NOT NULL, `startVelocityX` REAL NOT NULL, `startVelocityZ` REAL NOT NULL, `uploaderName` TEXT, `lapNumber` INTEGER NOT NULL, `isTimeTrial` INTEGER NOT NULL, `sharedUuid` TEXT, `patchVersion` TEXT, `youtubeUrl` TEXT, `videoSyncOffsetMs` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bc77b8845b53c6dc8c9a9351e7b9bac4')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `player_stats_history`")
        connection.execSQL("DROP TABLE IF EXISTS `player_profile`")
        connection.execSQL("DROP TABLE IF EXISTS `car_info`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_laps`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsPlayerStatsHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlayerStatsHistory.put("date", TableInfo.Column("date", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerStatsHistory.put("npOnlineId", TableInfo.Column("npOnlineId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerStatsHistory.put("entryType", TableInfo.Column("entryType", "TEXT", true, 3,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerStatsHistory.put("driver_rating",
            TableInfo.Column("driver_rating", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerStatsHistory.put("dr_point_ratio",
            TableInfo.Column("dr_point_ratio", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerStatsHistory.put("safety_rating",
            TableInfo.Column("safety_rating", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerStatsHistory.put("race_count", TableInfo.Column("race_count", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerStatsHistory.put("timestampUtc",
            TableInfo.Column("timestampUtc", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayerStatsHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPlayerStatsHistory.add(TableInfo.ForeignKey("player_profile", "CASCADE",
            "NO ACTION", listOf("npOnlineId"), listOf("npOnlineId")))
        val _indicesPlayerStatsHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPlayerStatsHistory.add(TableInfo.Index("index_player_stats_history_npOnlineId",
            false, listOf("npOnlineId"), listOf("ASC")))
        val _infoPlayerStatsHistory: TableInfo = TableInfo("player_stats_history",
            _columnsPlayerStatsHistory, _foreignKeysPlayerStatsHistory, _indicesPlayerStatsHistory)
        val _existingPlayerStatsHistory: TableInfo = read(connection, "player_stats_history")
        if (!_infoPlayerStatsHistory.equals(_existingPlayerStatsHistory)) {
          return RoomOpenDelegate.ValidationResult(false,
              "player_stats_history(com.garnonex.pitcrewhub.data.PlayerStatsHistoryEntity).\n Expected:\n" +
              _infoPlayerStatsHistory + "\n Found:\n" + _existingPlayerStatsHistory)
        }
        val _columnsPlayerProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlayerProfile.put("userId", TableInfo.Column("userId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("npOnlineId", TableInfo.Column("npOnlineId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("driverRating", TableInfo.Column("driverRating", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("drPointRatio", TableInfo.Column("drPointRatio", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("sportsmanshipRating",
            TableInfo.Column("sportsmanshipRating", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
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
        _columnsPlayerProfile.put("polePositionCount",
            TableInfo.Column("polePositionCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("winCount", TableInfo.Column("winCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("raceCount", TableInfo.Column("raceCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerProfile.put("timestampUtc", TableInfo.Column("timestampUtc", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayerProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlayerProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPlayerProfile.add(TableInfo.Index("index_player_profile_npOnlineId", true,
            listOf("npOnlineId"), listOf("ASC")))
        val _infoPlayerProfile: TableInfo = TableInfo("player_profile", _columnsPlayerProfile,
            _foreignKeysPlayerProfile, _indicesPlayerProfile)
        val _existingPlayerProfile: TableInfo = read(connection, "player_profile")
        if (!_infoPlayerProfile.equals(_existingPlayerProfile)) {
          return RoomOpenDelegate.ValidationResult(false,
              "player_profile(com.garnonex.pitcrewhub.data.PlayerProfileEntity).\n Expected:\n" +
              _infoPlayerProfile + "\n Found:\n" + _existingPlayerProfile)
        }
        val _columnsCarInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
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
          return RoomOpenDelegate.ValidationResult(false,
              "car_info(com.garnonex.pitcrewhub.data.CarInfoEntity).\n Expected:\n" + _infoCarInfo +
              "\n Found:\n" + _existingCarInfo)
        }
        val _columnsSavedLaps: MutableMap<String, TableInfo.Column> = mutableMapOf()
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
        _columnsSavedLaps.put("uploaderName", TableInfo.Column("uploaderName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedLaps.put("lapNumber", TableInfo.Column("lapNumber", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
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
        val _foreignKeysSavedLaps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedLaps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSavedLaps: TableInfo = TableInfo("saved_laps", _columnsSavedLaps,
            _foreignKeysSavedLaps, _indicesSavedLaps)
        val _existingSavedLaps: TableInfo = read(connection, "saved_laps")
        if (!_infoSavedLaps.equals(_existingSavedLaps)) {
          return RoomOpenDelegate.ValidationResult(false,
              "saved_laps(com.garnonex.pitcrewhub.data.SavedLapEntity).\n Expected:\n" + _infoSavedLaps +
              "\n Found:\n" + _existingSavedLaps)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "player_stats_history",
        "player_profile", "car_info", "saved_laps")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PlayerStatsDao::class, PlayerStatsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CarInfoDao::class, CarInfoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedLapDao::class, SavedLapDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun playerStatsDao(): PlayerStatsDao = playerStatsDaoLazy.value

  public override fun carInfoDao(): CarInfoDao = carInfoDaoLazy.value

  public override fun savedLapDao(): SavedLapDao = savedLapDaoLazy.value
}
