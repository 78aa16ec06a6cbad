/*
 * Stores and reads player records in two SQLite tables through Room. player_stats_history holds
 * dated entries filtered by date, npOnlineId and entryType, and player_profile holds one row of
 * totals and ratings per profile. Each public method runs one SQL statement inside
 * performSuspending, which takes a connection from the shared RoomDatabase. Writes run in a
 * transaction and reads run read-only without one. Inserts reuse two insert adapters built once in
 * init, while each query prepares its own statement, binds arguments by position, maps columns by
 * name into entity constructors and closes the statement in a finally block.
 */
package com.garnonex.pitcrewhub.data

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements PlayerStatsDao on top of one RoomDatabase. All three fields are assigned once in init
 * and never reassigned, so the database handle and the two adapters are the only state the methods
 * share. The suppress list only silences cast and projection warnings and changes no behavior.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION")
@StabilityInferred(parameters = 0)
public class PlayerStatsDao_Impl(
  __db: RoomDatabase,
) : PlayerStatsDao {
  /**
   * Every method passes this database to performSuspending, which supplies connections, threading
   * and transactions.
   */
  private val __db: RoomDatabase

  /**
   * Writes PlayerStatsHistoryEntity rows. The column list in its createQuery must stay in step
   * with the positions in its bind, so adding a column means editing both.
   */
  private val __insertAdapterOfPlayerStatsHistoryEntity:
      EntityInsertAdapter<PlayerStatsHistoryEntity>

  /**
   * Writes PlayerProfileEntity rows through the 18-placeholder statement built below. The same
   * pairing rule between column list and bind positions applies.
   */
  private val __insertAdapterOfPlayerProfileEntity: EntityInsertAdapter<PlayerProfileEntity>
  /**
   * Builds both adapters once, so every insert call reuses the same SQL text instead of rebuilding
   * it.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfPlayerStatsHistoryEntity = object :
        EntityInsertAdapter<PlayerStatsHistoryEntity>() {
      // INSERT OR REPLACE means that when a new row collides with an existing one on the table's
      // primary key or a unique constraint, SQLite deletes the old row and writes the new one
      // instead of failing. Re-saving an entry with the same key therefore overwrites it. Which
      // columns form that key is set by the entity, not here.
      override fun createQuery(): String =
          "INSERT OR REPLACE INTO `player_stats_history` (`date`,`npOnlineId`,`entryType`,`driver_rating`,`dr_point_ratio`,`safety_rating`,`race_count`,`timestampUtc`) VALUES (?,?,?,?,?,?,?,?)"

      // Placeholder positions are 1-based and follow the column list in createQuery: date is 1 and
      // timestampUtc is 8. The Kotlin types are widened to SQLite's storage types: Int becomes
      // Long and Float becomes Double.
      protected override fun bind(
        statement: SQLiteStatement,
        `entity`: PlayerStatsHistoryEntity,
      ) {
        statement.bindText(1, `entity`.date)
        statement.bindText(2, `entity`.npOnlineId)
        statement.bindText(3, `entity`.entryType)
        // Widening Int to Long is exact, so -5 is stored as -5. The read paths narrow back with
        // toInt().
        statement.bindLong(4, `entity`.driverRating.toLong())
        // SQLite REAL is a double, so the Float is widened first. For example, 0.1f is stored as
        // 0.10000000149011612, and toFloat() on the read side turns that back into exactly 0.1f,
        // so the value survives the round trip unchanged.
        statement.bindDouble(5, `entity`.drPointRatio.toDouble())
        statement.bindLong(6, `entity`.safetyRating.toLong())
        statement.bindLong(7, `entity`.raceCount.toLong())
        // timestampUtc is already a Long and is bound without conversion.
        statement.bindLong(8, `entity`.timestampUtc)
      }
    }
    this.__insertAdapterOfPlayerProfileEntity = object : EntityInsertAdapter<PlayerProfileEntity>()
        {
      // A profile that collides with an existing row on the table's primary or unique key replaces
      // that row, so repeated saves leave one row holding the newest values rather than raising a
      // constraint error.
      override fun createQuery(): String =
          "INSERT OR REPLACE INTO `player_profile` (`userId`,`nickname`,`npOnlineId`,`driverRating`,`drPointRatio`,`sportsmanshipRating`,`collectorLevel`,`license`,`garageSize`,`credits`,`distance`,`seatTime`,`cleanRaceCount`,`fastestLapCount`,`polePositionCount`,`winCount`,`raceCount`,`timestampUtc`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds all 18 columns in the order of the column list. Position 1 is userId and position 18
      // is timestampUtc.
      protected override fun bind(statement: SQLiteStatement, `entity`: PlayerProfileEntity) {
        // userId, nickname and npOnlineId are bound as text in positions 1 to 3.
        statement.bindText(1, `entity`.userId)
        statement.bindText(2, `entity`.nickname)
        statement.bindText(3, `entity`.npOnlineId)
        // Ratings, levels and counts are Ints widened to Long. drPointRatio at position 5 is the
        // only floating-point column.
        statement.bindLong(4, `entity`.driverRating.toLong())
        statement.bindDouble(5, `entity`.drPointRatio.toDouble())
        statement.bindLong(6, `entity`.sportsmanshipRating.toLong())
        statement.bindLong(7, `entity`.collectorLevel.toLong())
        statement.bindLong(8, `entity`.license.toLong())
        statement.bindLong(9, `entity`.garageSize.toLong())
        // credits, distance and seatTime are already Long and are bound unchanged, so their full
        // 64-bit range is kept.
        statement.bindLong(10, `entity`.credits)
        statement.bindLong(11, `entity`.distance)
        statement.bindLong(12, `entity`.seatTime)
        statement.bindLong(13, `entity`.cleanRaceCount.toLong())
        statement.bindLong(14, `entity`.fastestLapCount.toLong())
        statement.bindLong(15, `entity`.polePositionCount.toLong())
        statement.bindLong(16, `entity`.winCount.toLong())
        statement.bindLong(17, `entity`.raceCount.toLong())
        statement.bindLong(18, `entity`.timestampUtc)
      }
    }
  }

  /**
   * Passes isReadOnly = false and inTransaction = true, so all entries are written in one
   * transaction. If any insert throws, the transaction is rolled back and none of the batch is
   * kept. An empty list inserts no rows.
   */
  public override suspend fun insertHistory(entries: List<PlayerStatsHistoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlayerStatsHistoryEntity.insert(_connection, entries)
  }

  /**
   * Writes a single profile in its own write transaction. Because of OR REPLACE, an existing
   * profile with the same key is overwritten rather than duplicated.
   */
  public override suspend fun insertProfile(profile: PlayerProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlayerProfileEntity.insert(_connection, profile)
  }

  /**
   * Returns every history row for one npOnlineId across all dates and entry types, oldest first.
   */
  public override suspend fun getAllHistory(npOnlineId: String): List<PlayerStatsHistoryEntity> {
    // date is compared as text, character by character, so "10" sorts before "9". Rows that share
    // a date are ordered by timestampUtc, smallest first.
    val _sql: String = "SELECT * FROM player_stats_history WHERE npOnlineId = ? ORDER BY date ASC, timestampUtc ASC"
    // Passes isReadOnly = true and inTransaction = false. Queries get a read-only connection and
    // are not wrapped in a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement whether mapping succeeds or throws, so no prepared
      // statement outlives the call.
      try {
        var _argIndex: Int = 1
        // The only placeholder is position 1, the npOnlineId in the WHERE clause.
        _stmt.bindText(_argIndex, npOnlineId)
        // Columns are resolved by name from the SELECT * result, so their order in the table does
        // not matter. A renamed or missing column throws before any row is read.
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNpOnlineId: Int = getColumnIndexOrThrow(_stmt, "npOnlineId")
        val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
        // This table uses snake_case names (driver_rating, dr_point_ratio, safety_rating,
        // race_count), while player_profile uses camelCase. Each string must match the schema
        // exactly.
        val _columnIndexOfDriverRating: Int = getColumnIndexOrThrow(_stmt, "driver_rating")
        val _columnIndexOfDrPointRatio: Int = getColumnIndexOrThrow(_stmt, "dr_point_ratio")
        val _columnIndexOfSafetyRating: Int = getColumnIndexOrThrow(_stmt, "safety_rating")
        val _columnIndexOfRaceCount: Int = getColumnIndexOrThrow(_stmt, "race_count")
        val _columnIndexOfTimestampUtc: Int = getColumnIndexOrThrow(_stmt, "timestampUtc")
        // Starts empty and stays empty when nothing matches, so callers get an empty list rather
        // than null.
        val _result: MutableList<PlayerStatsHistoryEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: PlayerStatsHistoryEntity
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpNpOnlineId: String
          _tmpNpOnlineId = _stmt.getText(_columnIndexOfNpOnlineId)
          val _tmpEntryType: String
          _tmpEntryType = _stmt.getText(_columnIndexOfEntryType)
          val _tmpDriver_rating: Int
          // toInt() keeps only the low 32 bits. A stored 4294967301 would read back as 5, while
          // values within Int range come back unchanged.
          _tmpDriver_rating = _stmt.getLong(_columnIndexOfDriverRating).toInt()
          val _tmpDr_point_ratio: Float
          // Narrowing Double to Float reverses the widening done at insert, so values written by
          // this class come back exactly.
          _tmpDr_point_ratio = _stmt.getDouble(_columnIndexOfDrPointRatio).toFloat()
          val _tmpSafety_rating: Int
          _tmpSafety_rating = _stmt.getLong(_columnIndexOfSafetyRating).toInt()
          val _tmpRace_count: Int
          _tmpRace_count = _stmt.getLong(_columnIndexOfRaceCount).toInt()
          val _tmpTimestampUtc: Long
          _tmpTimestampUtc = _stmt.getLong(_columnIndexOfTimestampUtc)
          // The constructor arguments are positional. Swapping two of the same type, such as the
          // safety rating and the race count, would still compile but would put each value in the
          // other field.
          _item =
              PlayerStatsHistoryEntity(_tmpDate,_tmpNpOnlineId,_tmpEntryType,_tmpDriver_rating,_tmpDr_point_ratio,_tmpSafety_rating,_tmpRace_count,_tmpTimestampUtc)
          _result.add(_item)
        }
        // The value of the try block becomes the block's result, which performSuspending returns
        // to the caller.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up the single history entry for one date, npOnlineId and entryType, or returns null when
   * there is none.
   */
  public override suspend fun getHistoryForDateAndType(
    date: String,
    npOnlineId: String,
    entryType: String,
  ): PlayerStatsHistoryEntity? {
    // LIMIT 1 has no ORDER BY, so if several rows match, the one returned is whichever SQLite
    // yields first.
    val _sql: String = "SELECT * FROM player_stats_history WHERE date = ? AND npOnlineId = ? AND entryType = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Arguments are bound in the order of the placeholders in the WHERE clause: date at 1,
        // npOnlineId at 2 and entryType at 3. Reordering the clause requires reordering these
        // indices.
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
        // Declared without a value so that each branch below assigns it exactly once.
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
          _result =
              PlayerStatsHistoryEntity(_tmpDate,_tmpNpOnlineId,_tmpEntryType,_tmpDriver_rating,_tmpDr_point_ratio,_tmpSafety_rating,_tmpRace_count,_tmpTimestampUtc)
        } else {
          // No matching row gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all entry types recorded on one date for one npOnlineId.
   */
  public override suspend fun getHistoryForDate(date: String, npOnlineId: String):
      List<PlayerStatsHistoryEntity> {
    // Within the date, rows come oldest first by timestampUtc. If nothing was recorded for that
    // pair, the list is empty.
    val _sql: String = "SELECT * FROM player_stats_history WHERE date = ? AND npOnlineId = ? ORDER BY timestampUtc ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // date goes to position 1 and npOnlineId to position 2, matching the WHERE clause.
        _stmt.bindText(_argIndex, date)
        _argIndex = 2
        _stmt.bindText(_argIndex, npOnlineId)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNpOnlineId: Int = getColumnIndexOrThrow(_stmt, "npOnlineId")
        val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
        val _columnIndexOfDriverRating: Int = getColumnIndexOrThrow(_stmt, "driver_rating")
        val _columnIndexOfDrPointRatio: Int = getColumnIndexOrThrow(_stmt, "dr_point_ratio")
        val _columnIndexOfSafetyRating: Int = getColumnIndexOrThrow(_stmt, "safety_rating")
        val _columnIndexOfRaceCount: Int = getColumnIndexOrThrow(_stmt, "race_count")
        val _columnIndexOfTimestampUtc: Int = getColumnIndexOrThrow(_stmt, "timestampUtc")
        // An empty result stays an empty list, never null.
        val _result: MutableList<PlayerStatsHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlayerStatsHistoryEntity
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
          _item =
              PlayerStatsHistoryEntity(_tmpDate,_tmpNpOnlineId,_tmpEntryType,_tmpDriver_rating,_tmpDr_point_ratio,_tmpSafety_rating,_tmpRace_count,_tmpTimestampUtc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the profile with the highest timestampUtc across the whole table, regardless of user.
   */
  public override suspend fun getLatestProfile(): PlayerProfileEntity? {
    // There is no WHERE clause, so all profiles compete. For timestamps 100, 300 and 200, the row
    // with 300 is returned. Ties are broken by whichever row SQLite yields first.
    val _sql: String = "SELECT * FROM player_profile ORDER BY timestampUtc DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // There are no placeholders in this query, so nothing is bound before reading.
      try {
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfNpOnlineId: Int = getColumnIndexOrThrow(_stmt, "npOnlineId")
        // The profile table's columns are camelCase, unlike the snake_case history columns. These
        // names must match player_profile.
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
        // Null when the table holds no profiles.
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
          // credits, distance and seatTime are read as Long without narrowing, mirroring how they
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
          // The 18 values are passed positionally in the entity's parameter order, which is also
          // the insert order.
          _result =
              PlayerProfileEntity(_tmpUserId,_tmpNickname,_tmpNpOnlineId,_tmpDriverRating,_tmpDrPointRatio,_tmpSportsmanshipRating,_tmpCollectorLevel,_tmpLicense,_tmpGarageSize,_tmpCredits,_tmpDistance,_tmpSeatTime,_tmpCleanRaceCount,_tmpFastestLapCount,_tmpPolePositionCount,_tmpWinCount,_tmpRaceCount,_tmpTimestampUtc)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a profile by userId. Returns null when no row has that id.
   */
  public override suspend fun getProfileByUserId(userId: String): PlayerProfileEntity? {
    // If more than one row shares a userId, LIMIT 1 returns the first one SQLite yields. The
    // column mapping below repeats getLatestProfile's mapping field for field.
    val _sql: String = "SELECT * FROM player_profile WHERE userId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // userId is the only argument and is bound at position 1.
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
          _result =
              PlayerProfileEntity(_tmpUserId,_tmpNickname,_tmpNpOnlineId,_tmpDriverRating,_tmpDrPointRatio,_tmpSportsmanshipRating,_tmpCollectorLevel,_tmpLicense,_tmpGarageSize,_tmpCredits,_tmpDistance,_tmpSeatTime,_tmpCleanRaceCount,_tmpFastestLapCount,_tmpPolePositionCount,_tmpWinCount,_tmpRaceCount,_tmpTimestampUtc)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a profile by npOnlineId rather than userId. Returns null when nothing matches.
   */
  public override suspend fun getProfileByNpOnlineId(npOnlineId: String): PlayerProfileEntity? {
    // If several profiles share an npOnlineId, there is no ORDER BY to choose between them, so the
    // first row SQLite yields is returned.
    val _sql: String = "SELECT * FROM player_profile WHERE npOnlineId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // npOnlineId is bound at the single placeholder.
        _stmt.bindText(_argIndex, npOnlineId)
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
          _result =
              PlayerProfileEntity(_tmpUserId,_tmpNickname,_tmpNpOnlineId,_tmpDriverRating,_tmpDrPointRatio,_tmpSportsmanshipRating,_tmpCollectorLevel,_tmpLicense,_tmpGarageSize,_tmpCredits,_tmpDistance,_tmpSeatTime,_tmpCleanRaceCount,_tmpFastestLapCount,_tmpPolePositionCount,_tmpWinCount,_tmpRaceCount,_tmpTimestampUtc)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every stored profile, newest timestampUtc first.
   */
  public override suspend fun getAllProfiles(): List<PlayerProfileEntity> {
    // An empty table gives an empty list. Rows with equal timestamps come back in whatever order
    // SQLite yields them.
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
        // Filled one entity per row, in the order set by ORDER BY.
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
          _item =
              PlayerProfileEntity(_tmpUserId,_tmpNickname,_tmpNpOnlineId,_tmpDriverRating,_tmpDrPointRatio,_tmpSportsmanshipRating,_tmpCollectorLevel,_tmpLicense,_tmpGarageSize,_tmpCredits,_tmpDistance,_tmpSeatTime,_tmpCleanRaceCount,_tmpFastestLapCount,_tmpPolePositionCount,_tmpWinCount,_tmpRaceCount,_tmpTimestampUtc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every history row for one npOnlineId. Profiles and other users' history are left
   * untouched.
   */
  public override suspend fun clearHistoryForUser(npOnlineId: String) {
    val _sql: String = "DELETE FROM player_stats_history WHERE npOnlineId = ?"
    // Deletes run as writes in a transaction (isReadOnly = false, inTransaction = true), so a
    // failure leaves the table as it was.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, npOnlineId)
        // A single step executes the DELETE. Matching no rows is not an error, and the method
        // returns normally.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * With no WHERE clause, this removes every history row for all users. The profile table is not
   * affected.
   */
  public override suspend fun clearAllHistory() {
    val _sql: String = "DELETE FROM player_stats_history"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the profile row with this userId. History rows, which are filtered by npOnlineId,
   * remain and must be cleared separately through clearHistoryForUser.
   */
  public override suspend fun deleteProfile(userId: String) {
    val _sql: String = "DELETE FROM player_profile WHERE userId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        // Runs the DELETE. An unknown userId deletes nothing and throws nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties player_profile for all users, leaving player_stats_history intact.
   */
  public override suspend fun clearAllProfiles() {
    val _sql: String = "DELETE FROM player_profile"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room looks up type converters for this DAO through this companion.
   */
  public companion object {
    /**
     * Returns an empty list because every column maps directly to text, Long or Double, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
