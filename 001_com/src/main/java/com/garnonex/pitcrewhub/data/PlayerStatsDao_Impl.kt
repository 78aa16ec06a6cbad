/*
 * Persists player stats history rows and player profile snapshots in a RoomDatabase and reads them
 * back as entities. Writes go through two insert adapters built once in init, and each is run
 * inside performSuspending with the read-only flag off and the transaction flag on. Reads use the
 * opposite flags: each call prepares its own SQL statement on the connection it is handed, binds
 * arguments by position and resolves column indices by name. It then steps through the rows, maps
 * each one into an entity and closes the statement in a finally block. The two tables are linked
 * only by the npOnlineId text both carry; no method here touches both tables in one call.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * All state is set once in init and never reassigned, so every method works only through the
 * shared database and the two adapters, and each call opens and closes its own statement.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "REDUNDANT_NULLABLE", "LocalVariableName")
class PlayerStatsDao_Impl(
  __db: RoomDatabase,
) : PlayerStatsDao {
  /**
   * The database handed to every performSuspending call; it supplies the connection that each
   * read, insert and delete runs on.
   */
  private val __db: RoomDatabase

  /**
   * Writes PlayerStatsHistoryEntity rows; it is used only by insertHistory.
   */
  private val __insertAdapterOfPlayerStatsHistoryEntity: EntityInsertAdapter<PlayerStatsHistoryEntity>

  /**
   * Writes PlayerProfileEntity rows; it is used only by insertProfile.
   */
  private val __insertAdapterOfPlayerProfileEntity: EntityInsertAdapter<PlayerProfileEntity>
  /**
   * The constructor parameter and the field share a name, so the explicit this. is what stores the
   * parameter into the field rather than assigning the parameter to itself.
   */
  init {
    this.__db = __db
    // The eight columns named in the INSERT are bound by position, so the order of the column list
    // must stay in step with the bind indices 1 to 8 below.
    this.__insertAdapterOfPlayerStatsHistoryEntity = object : EntityInsertAdapter<PlayerStatsHistoryEntity>() {
      // With OR REPLACE, a row that clashes with a primary key or unique constraint on the table
      // makes SQLite delete the old row and insert this one, so writing the same entry again
      // overwrites it instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `player_stats_history` (`date`,`npOnlineId`,`entryType`,`driver_rating`,`dr_point_ratio`,`safety_rating`,`race_count`,`timestampUtc`) VALUES (?,?,?,?,?,?,?,?)"

      // Int fields are widened to Long and the Float ratio to Double, because SQLiteStatement only
      // binds long, double and text. For example, 0.1f binds as about 0.10000000149, and reading
      // it back with toFloat gives 0.1f again.
      protected override fun bind(statement: SQLiteStatement, entity: PlayerStatsHistoryEntity) {
        statement.bindText(1, entity.date)
        statement.bindText(2, entity.npOnlineId)
        statement.bindText(3, entity.entryType)
        statement.bindLong(4, entity.driver_rating.toLong())
        statement.bindDouble(5, entity.dr_point_ratio.toDouble())
        statement.bindLong(6, entity.safety_rating.toLong())
        statement.bindLong(7, entity.race_count.toLong())
        // timestampUtc is already a Long and is bound without conversion.
        statement.bindLong(8, entity.timestampUtc)
      }
    }
    // Eighteen columns and eighteen placeholders. Adding or reordering a column means changing the
    // column list, the placeholder count and the bind indices together.
    this.__insertAdapterOfPlayerProfileEntity = object : EntityInsertAdapter<PlayerProfileEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `player_profile` (`userId`,`nickname`,`npOnlineId`,`driverRating`,`drPointRatio`,`sportsmanshipRating`,`collectorLevel`,`license`,`garageSize`,`credits`,`distance`,`seatTime`,`cleanRaceCount`,`fastestLapCount`,`polePositionCount`,`winCount`,`raceCount`,`timestampUtc`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Same widening as the history adapter: Int fields become Long and drPointRatio becomes
      // Double before binding.
      protected override fun bind(statement: SQLiteStatement, entity: PlayerProfileEntity) {
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.nickname)
        statement.bindText(3, entity.npOnlineId)
        statement.bindLong(4, entity.driverRating.toLong())
        statement.bindDouble(5, entity.drPointRatio.toDouble())
        statement.bindLong(6, entity.sportsmanshipRating.toLong())
        statement.bindLong(7, entity.collectorLevel.toLong())
        statement.bindLong(8, entity.license.toLong())
        statement.bindLong(9, entity.garageSize.toLong())
        // credits, distance and seatTime are Long on the entity and go straight to bindLong, so
        // they keep their full 64-bit range.
        statement.bindLong(10, entity.credits)
        statement.bindLong(11, entity.distance)
        statement.bindLong(12, entity.seatTime)
        statement.bindLong(13, entity.cleanRaceCount.toLong())
        statement.bindLong(14, entity.fastestLapCount.toLong())
        statement.bindLong(15, entity.polePositionCount.toLong())
        statement.bindLong(16, entity.winCount.toLong())
        statement.bindLong(17, entity.raceCount.toLong())
        statement.bindLong(18, entity.timestampUtc)
      }
    }
  }

  /**
   * The whole list is written on one connection inside one transaction, so an exception on any
   * entry aborts the batch instead of leaving part of it stored. An empty list writes no rows.
   */
  public override suspend fun insertHistory(entries: List<PlayerStatsHistoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlayerStatsHistoryEntity.insert(_connection, entries)
  }

  /**
   * Writes one profile; a stored row that clashes with its key is replaced, not duplicated.
   */
  public override suspend fun insertProfile(profile: PlayerProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlayerProfileEntity.insert(_connection, profile)
  }

  /**
   * Returns every history row for one npOnlineId, ordered by date and then by timestampUtc. date
   * is compared as text, so the order is chronological only when the strings put the most
   * significant part first and are zero-padded. Rows with equal dates come out by timestamp, so
   * 100 sorts before 200.
   */
  public override suspend fun getAllHistory(npOnlineId: String): List<PlayerStatsHistoryEntity> {
    val _sql: String = "SELECT * FROM player_stats_history WHERE npOnlineId = ? ORDER BY date ASC, timestampUtc ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder in the WHERE clause takes index 1.
        _stmt.bindText(_argIndex, npOnlineId)
        // Column positions are looked up by name once, before the row loop. getColumnIndexOrThrow
        // throws if a named column is missing from the result, for example after a column rename
        // that was not carried into this code.
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNpOnlineId: Int = getColumnIndexOrThrow(_stmt, "npOnlineId")
        val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
        val _columnIndexOfDriverRating: Int = getColumnIndexOrThrow(_stmt, "driver_rating")
        val _columnIndexOfDrPointRatio: Int = getColumnIndexOrThrow(_stmt, "dr_point_ratio")
        val _columnIndexOfSafetyRating: Int = getColumnIndexOrThrow(_stmt, "safety_rating")
        val _columnIndexOfRaceCount: Int = getColumnIndexOrThrow(_stmt, "race_count")
        val _columnIndexOfTimestampUtc: Int = getColumnIndexOrThrow(_stmt, "timestampUtc")
        // With no matching rows the loop never runs and an empty list is returned, never null.
        val _result: MutableList<PlayerStatsHistoryEntity> = mutableListOf()
        // step moves to the next row and returns false once the result is exhausted, which ends
        // the loop.
        while (_stmt.step()) {
          val _item: PlayerStatsHistoryEntity
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpNpOnlineId: String
          _tmpNpOnlineId = _stmt.getText(_columnIndexOfNpOnlineId)
          val _tmpEntryType: String
          _tmpEntryType = _stmt.getText(_columnIndexOfEntryType)
          val _tmpDriver_rating: Int
          // Long.toInt keeps only the low 32 bits, so a stored 4294967297 would come back as 1;
          // values written through the adapter start as Int and round-trip unchanged.
          _tmpDriver_rating = _stmt.getLong(_columnIndexOfDriverRating).toInt()
          val _tmpDr_point_ratio: Float
          // The stored double is narrowed back to Float, matching the widening done in bind.
          _tmpDr_point_ratio = _stmt.getDouble(_columnIndexOfDrPointRatio).toFloat()
          val _tmpSafety_rating: Int
          _tmpSafety_rating = _stmt.getLong(_columnIndexOfSafetyRating).toInt()
          val _tmpRace_count: Int
          _tmpRace_count = _stmt.getLong(_columnIndexOfRaceCount).toInt()
          val _tmpTimestampUtc: Long
          _tmpTimestampUtc = _stmt.getLong(_columnIndexOfTimestampUtc)
          // The constructor arguments are positional, so their order must match the parameter
          // order of PlayerStatsHistoryEntity.
          _item = PlayerStatsHistoryEntity(_tmpDate,_tmpNpOnlineId,_tmpEntryType,_tmpDriver_rating,_tmpDr_point_ratio,_tmpSafety_rating,_tmpRace_count,_tmpTimestampUtc)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, a column lookup or row
        // mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one history row by exact date, npOnlineId and entryType. LIMIT 1 means at most one
   * row is read even if several match, and null is returned when none do.
   */
  public override suspend fun getHistoryForDateAndType(
    date: String,
    npOnlineId: String,
    entryType: String,
  ): PlayerStatsHistoryEntity? {
    val _sql: String = "SELECT * FROM player_stats_history WHERE date = ? AND npOnlineId = ? AND entryType = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Indices 1, 2 and 3 follow the order of the placeholders in the SQL: date, npOnlineId,
        // entryType.
        _stmt.bindText(_argIndex, date)
        _argIndex = 2
        _stmt.bindText(_argIndex, npOnlineId)
        _argIndex = 3
        _stmt.bindText(_argIndex, entryType)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNpOnlineId: Int = getColumnIndexOrThrow(_stmt, "npOnlineId")
        val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
        val _columnIndexOfDriverRating: Int = getColumnIndexOrThrow(_stmt, "driver_rating")
        val _columnIndexOfDrPointRatio: Int = getColumnIndexOrThrow(_stmt, "dr_point_ratio")
        val _columnIndexOfSafetyRating: Int = getColumnIndexOrThrow(_stmt, "safety_rating")
        val _columnIndexOfRaceCount: Int = getColumnIndexOrThrow(_stmt, "race_count")
        val _columnIndexOfTimestampUtc: Int = getColumnIndexOrThrow(_stmt, "timestampUtc")
        val _result: PlayerStatsHistoryEntity?
        if (_stmt.step()) {
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpNpOnlineId: String
          _tmpNpOnlineId = _stmt.getText(_columnIndexOfNpOnlineId)
          val _tmpEntryType: String
          _tmpEntryType = _stmt.getText(_columnIndexOfEntryType)
          val _tmpDriver_rating: Int
          _tmpDriver_rating = _stmt.getLong(_columnIndexOfDriverRating).toInt()
          val _tmpDr_point_ratio: Float
          _tmpDr_point_ratio = _stmt.getDouble(_columnIndexOfDrPointRatio).toFloat()
          val _tmpSafety_rating: Int
          _tmpSafety_rating = _stmt.getLong(_columnIndexOfSafetyRating).toInt()
          val _tmpRace_count: Int
          _tmpRace_count = _stmt.getLong(_columnIndexOfRaceCount).toInt()
          val _tmpTimestampUtc: Long
          _tmpTimestampUtc = _stmt.getLong(_columnIndexOfTimestampUtc)
          _result = PlayerStatsHistoryEntity(_tmpDate,_tmpNpOnlineId,_tmpEntryType,_tmpDriver_rating,_tmpDr_point_ratio,_tmpSafety_rating,_tmpRace_count,_tmpTimestampUtc)
        } else {
          // No row matched all three values.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks the profile with the highest timestampUtc across all users. When two rows share the top
   * timestamp, the SQL does not decide which of them is returned.
   */
  public override suspend fun getLatestProfile(): PlayerProfileEntity? {
    val _sql: String = "SELECT * FROM player_profile ORDER BY timestampUtc DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query has no placeholders, so nothing is bound before the column lookups.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfNpOnlineId: Int = getColumnIndexOrThrow(_stmt, "npOnlineId")
        val _columnIndexOfDriverRating: Int = getColumnIndexOrThrow(_stmt, "driverRating")
        val _columnIndexOfDrPointRatio: Int = getColumnIndexOrThrow(_stmt, "drPointRatio")
        val _columnIndexOfSportsmanshipRating: Int = getColumnIndexOrThrow(_stmt, "sportsmanshipRating")
        val _columnIndexOfCollectorLevel: Int = getColumnIndexOrThrow(_stmt, "collectorLevel")
        val _columnIndexOfLicense: Int = getColumnIndexOrThrow(_stmt, "license")
        val _columnIndexOfGarageSize: Int = getColumnIndexOrThrow(_stmt, "garageSize")
        val _columnIndexOfCredits: Int = getColumnIndexOrThrow(_stmt, "credits")
        val _columnIndexOfDistance: Int = getColumnIndexOrThrow(_stmt, "distance")
        val _columnIndexOfSeatTime: Int = getColumnIndexOrThrow(_stmt, "seatTime")
        val _columnIndexOfCleanRaceCount: Int = getColumnIndexOrThrow(_stmt, "cleanRaceCount")
        val _columnIndexOfFastestLapCount: Int = getColumnIndexOrThrow(_stmt, "fastestLapCount")
        val _columnIndexOfPolePositionCount: Int = getColumnIndexOrThrow(_stmt, "polePositionCount")
        val _columnIndexOfWinCount: Int = getColumnIndexOrThrow(_stmt, "winCount")
        val _columnIndexOfRaceCount: Int = getColumnIndexOrThrow(_stmt, "raceCount")
        val _columnIndexOfTimestampUtc: Int = getColumnIndexOrThrow(_stmt, "timestampUtc")
        val _result: PlayerProfileEntity?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpNpOnlineId: String
          _tmpNpOnlineId = _stmt.getText(_columnIndexOfNpOnlineId)
          val _tmpDriverRating: Int
          // Int columns are read as Long and cut to Int with toInt, which keeps only the low 32
          // bits if the stored value is out of range.
          _tmpDriverRating = _stmt.getLong(_columnIndexOfDriverRating).toInt()
          val _tmpDrPointRatio: Float
          _tmpDrPointRatio = _stmt.getDouble(_columnIndexOfDrPointRatio).toFloat()
          val _tmpSportsmanshipRating: Int
          _tmpSportsmanshipRating = _stmt.getLong(_columnIndexOfSportsmanshipRating).toInt()
          val _tmpCollectorLevel: Int
          _tmpCollectorLevel = _stmt.getLong(_columnIndexOfCollectorLevel).toInt()
          val _tmpLicense: Int
          _tmpLicense = _stmt.getLong(_columnIndexOfLicense).toInt()
          val _tmpGarageSize: Int
          _tmpGarageSize = _stmt.getLong(_columnIndexOfGarageSize).toInt()
          val _tmpCredits: Long
          // credits, distance and seatTime are read as Long with no narrowing, matching how they
          // were bound.
          _tmpCredits = _stmt.getLong(_columnIndexOfCredits)
          val _tmpDistance: Long
          _tmpDistance = _stmt.getLong(_columnIndexOfDistance)
          val _tmpSeatTime: Long
          _tmpSeatTime = _stmt.getLong(_columnIndexOfSeatTime)
          val _tmpCleanRaceCount: Int
          _tmpCleanRaceCount = _stmt.getLong(_columnIndexOfCleanRaceCount).toInt()
          val _tmpFastestLapCount: Int
          _tmpFastestLapCount = _stmt.getLong(_columnIndexOfFastestLapCount).toInt()
          val _tmpPolePositionCount: Int
          _tmpPolePositionCount = _stmt.getLong(_columnIndexOfPolePositionCount).toInt()
          val _tmpWinCount: Int
          _tmpWinCount = _stmt.getLong(_columnIndexOfWinCount).toInt()
          val _tmpRaceCount: Int
          _tmpRaceCount = _stmt.getLong(_columnIndexOfRaceCount).toInt()
          val _tmpTimestampUtc: Long
          _tmpTimestampUtc = _stmt.getLong(_columnIndexOfTimestampUtc)
          _result = PlayerProfileEntity(_tmpUserId,_tmpNickname,_tmpNpOnlineId,_tmpDriverRating,_tmpDrPointRatio,_tmpSportsmanshipRating,_tmpCollectorLevel,_tmpLicense,_tmpGarageSize,_tmpCredits,_tmpDistance,_tmpSeatTime,_tmpCleanRaceCount,_tmpFastestLapCount,_tmpPolePositionCount,_tmpWinCount,_tmpRaceCount,_tmpTimestampUtc)
        } else {
          // An empty player_profile table gives null here.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the profile whose userId equals the argument; LIMIT 1 stops after the first match, and
   * null comes back when none exists.
   */
  public override suspend fun getProfileByUserId(userId: String): PlayerProfileEntity? {
    val _sql: String = "SELECT * FROM player_profile WHERE userId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // userId fills the only placeholder, index 1.
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfNpOnlineId: Int = getColumnIndexOrThrow(_stmt, "npOnlineId")
        val _columnIndexOfDriverRating: Int = getColumnIndexOrThrow(_stmt, "driverRating")
        val _columnIndexOfDrPointRatio: Int = getColumnIndexOrThrow(_stmt, "drPointRatio")
        val _columnIndexOfSportsmanshipRating: Int = getColumnIndexOrThrow(_stmt, "sportsmanshipRating")
        val _columnIndexOfCollectorLevel: Int = getColumnIndexOrThrow(_stmt, "collectorLevel")
        val _columnIndexOfLicense: Int = getColumnIndexOrThrow(_stmt, "license")
        val _columnIndexOfGarageSize: Int = getColumnIndexOrThrow(_stmt, "garageSize")
        val _columnIndexOfCredits: Int = getColumnIndexOrThrow(_stmt, "credits")
        val _columnIndexOfDistance: Int = getColumnIndexOrThrow(_stmt, "distance")
        val _columnIndexOfSeatTime: Int = getColumnIndexOrThrow(_stmt, "seatTime")
        val _columnIndexOfCleanRaceCount: Int = getColumnIndexOrThrow(_stmt, "cleanRaceCount")
        val _columnIndexOfFastestLapCount: Int = getColumnIndexOrThrow(_stmt, "fastestLapCount")
        val _columnIndexOfPolePositionCount: Int = getColumnIndexOrThrow(_stmt, "polePositionCount")
        val _columnIndexOfWinCount: Int = getColumnIndexOrThrow(_stmt, "winCount")
        val _columnIndexOfRaceCount: Int = getColumnIndexOrThrow(_stmt, "raceCount")
        val _columnIndexOfTimestampUtc: Int = getColumnIndexOrThrow(_stmt, "timestampUtc")
        val _result: PlayerProfileEntity?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpNpOnlineId: String
          _tmpNpOnlineId = _stmt.getText(_columnIndexOfNpOnlineId)
          val _tmpDriverRating: Int
          _tmpDriverRating = _stmt.getLong(_columnIndexOfDriverRating).toInt()
          val _tmpDrPointRatio: Float
          _tmpDrPointRatio = _stmt.getDouble(_columnIndexOfDrPointRatio).toFloat()
          val _tmpSportsmanshipRating: Int
          _tmpSportsmanshipRating = _stmt.getLong(_columnIndexOfSportsmanshipRating).toInt()
          val _tmpCollectorLevel: Int
          _tmpCollectorLevel = _stmt.getLong(_columnIndexOfCollectorLevel).toInt()
          val _tmpLicense: Int
          _tmpLicense = _stmt.getLong(_columnIndexOfLicense).toInt()
          val _tmpGarageSize: Int
          _tmpGarageSize = _stmt.getLong(_columnIndexOfGarageSize).toInt()
          val _tmpCredits: Long
          _tmpCredits = _stmt.getLong(_columnIndexOfCredits)
          val _tmpDistance: Long
          _tmpDistance = _stmt.getLong(_columnIndexOfDistance)
          val _tmpSeatTime: Long
          _tmpSeatTime = _stmt.getLong(_columnIndexOfSeatTime)
          val _tmpCleanRaceCount: Int
          _tmpCleanRaceCount = _stmt.getLong(_columnIndexOfCleanRaceCount).toInt()
          val _tmpFastestLapCount: Int
          _tmpFastestLapCount = _stmt.getLong(_columnIndexOfFastestLapCount).toInt()
          val _tmpPolePositionCount: Int
          _tmpPolePositionCount = _stmt.getLong(_columnIndexOfPolePositionCount).toInt()
          val _tmpWinCount: Int
          _tmpWinCount = _stmt.getLong(_columnIndexOfWinCount).toInt()
          val _tmpRaceCount: Int
          _tmpRaceCount = _stmt.getLong(_columnIndexOfRaceCount).toInt()
          val _tmpTimestampUtc: Long
          _tmpTimestampUtc = _stmt.getLong(_columnIndexOfTimestampUtc)
          // Argument order must match the PlayerProfileEntity constructor, as in getLatestProfile.
          _result = PlayerProfileEntity(_tmpUserId,_tmpNickname,_tmpNpOnlineId,_tmpDriverRating,_tmpDrPointRatio,_tmpSportsmanshipRating,_tmpCollectorLevel,_tmpLicense,_tmpGarageSize,_tmpCredits,_tmpDistance,_tmpSeatTime,_tmpCleanRaceCount,_tmpFastestLapCount,_tmpPolePositionCount,_tmpWinCount,_tmpRaceCount,_tmpTimestampUtc)
        } else {
          // No profile stored under this userId.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every stored profile, newest timestampUtc first, so its first element is the same row
   * getLatestProfile picks unless timestamps tie.
   */
  public override suspend fun getAllProfiles(): List<PlayerProfileEntity> {
    val _sql: String = "SELECT * FROM player_profile ORDER BY timestampUtc DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfNpOnlineId: Int = getColumnIndexOrThrow(_stmt, "npOnlineId")
        val _columnIndexOfDriverRating: Int = getColumnIndexOrThrow(_stmt, "driverRating")
        val _columnIndexOfDrPointRatio: Int = getColumnIndexOrThrow(_stmt, "drPointRatio")
        val _columnIndexOfSportsmanshipRating: Int = getColumnIndexOrThrow(_stmt, "sportsmanshipRating")
        val _columnIndexOfCollectorLevel: Int = getColumnIndexOrThrow(_stmt, "collectorLevel")
        val _columnIndexOfLicense: Int = getColumnIndexOrThrow(_stmt, "license")
        val _columnIndexOfGarageSize: Int = getColumnIndexOrThrow(_stmt, "garageSize")
        val _columnIndexOfCredits: Int = getColumnIndexOrThrow(_stmt, "credits")
        val _columnIndexOfDistance: Int = getColumnIndexOrThrow(_stmt, "distance")
        val _columnIndexOfSeatTime: Int = getColumnIndexOrThrow(_stmt, "seatTime")
        val _columnIndexOfCleanRaceCount: Int = getColumnIndexOrThrow(_stmt, "cleanRaceCount")
        val _columnIndexOfFastestLapCount: Int = getColumnIndexOrThrow(_stmt, "fastestLapCount")
        val _columnIndexOfPolePositionCount: Int = getColumnIndexOrThrow(_stmt, "polePositionCount")
        val _columnIndexOfWinCount: Int = getColumnIndexOrThrow(_stmt, "winCount")
        val _columnIndexOfRaceCount: Int = getColumnIndexOrThrow(_stmt, "raceCount")
        val _columnIndexOfTimestampUtc: Int = getColumnIndexOrThrow(_stmt, "timestampUtc")
        // An empty table yields an empty list.
        val _result: MutableList<PlayerProfileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlayerProfileEntity
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpNpOnlineId: String
          _tmpNpOnlineId = _stmt.getText(_columnIndexOfNpOnlineId)
          val _tmpDriverRating: Int
          _tmpDriverRating = _stmt.getLong(_columnIndexOfDriverRating).toInt()
          val _tmpDrPointRatio: Float
          _tmpDrPointRatio = _stmt.getDouble(_columnIndexOfDrPointRatio).toFloat()
          val _tmpSportsmanshipRating: Int
          _tmpSportsmanshipRating = _stmt.getLong(_columnIndexOfSportsmanshipRating).toInt()
          val _tmpCollectorLevel: Int
          _tmpCollectorLevel = _stmt.getLong(_columnIndexOfCollectorLevel).toInt()
          val _tmpLicense: Int
          _tmpLicense = _stmt.getLong(_columnIndexOfLicense).toInt()
          val _tmpGarageSize: Int
          _tmpGarageSize = _stmt.getLong(_columnIndexOfGarageSize).toInt()
          val _tmpCredits: Long
          _tmpCredits = _stmt.getLong(_columnIndexOfCredits)
          val _tmpDistance: Long
          _tmpDistance = _stmt.getLong(_columnIndexOfDistance)
          val _tmpSeatTime: Long
          _tmpSeatTime = _stmt.getLong(_columnIndexOfSeatTime)
          val _tmpCleanRaceCount: Int
          _tmpCleanRaceCount = _stmt.getLong(_columnIndexOfCleanRaceCount).toInt()
          val _tmpFastestLapCount: Int
          _tmpFastestLapCount = _stmt.getLong(_columnIndexOfFastestLapCount).toInt()
          val _tmpPolePositionCount: Int
          _tmpPolePositionCount = _stmt.getLong(_columnIndexOfPolePositionCount).toInt()
          val _tmpWinCount: Int
          _tmpWinCount = _stmt.getLong(_columnIndexOfWinCount).toInt()
          val _tmpRaceCount: Int
          _tmpRaceCount = _stmt.getLong(_columnIndexOfRaceCount).toInt()
          val _tmpTimestampUtc: Long
          _tmpTimestampUtc = _stmt.getLong(_columnIndexOfTimestampUtc)
          // Each row becomes a new entity, in the order the query returned it.
          _item = PlayerProfileEntity(_tmpUserId,_tmpNickname,_tmpNpOnlineId,_tmpDriverRating,_tmpDrPointRatio,_tmpSportsmanshipRating,_tmpCollectorLevel,_tmpLicense,_tmpGarageSize,_tmpCredits,_tmpDistance,_tmpSeatTime,_tmpCleanRaceCount,_tmpFastestLapCount,_tmpPolePositionCount,_tmpWinCount,_tmpRaceCount,_tmpTimestampUtc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every history row for one npOnlineId inside a transaction; matching no rows is not an
   * error, and player_profile is left untouched.
   */
  public override suspend fun clearHistoryForUser(npOnlineId: String): Unit {
    val _sql: String = "DELETE FROM player_stats_history WHERE npOnlineId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, npOnlineId)
        // A single step runs the DELETE; its return value is ignored, so the caller is not told
        // how many rows were removed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes profile rows by userId only. History rows are keyed by npOnlineId and are not touched,
   * so removing a player fully also needs clearHistoryForUser.
   */
  public override suspend fun deleteProfile(userId: String): Unit {
    val _sql: String = "DELETE FROM player_profile WHERE userId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        // One step executes the DELETE; a userId with no stored profile simply removes nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every column maps directly to String, Int, Long or Float through the bind and get calls above,
   * so no type converter classes are listed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
