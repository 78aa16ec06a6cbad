/*
 * Stores and reads two SQLite tables, player_stats_history and player_profile, as
 * PlayerStatsHistoryEntity and PlayerProfileEntity objects for the PlayerStatsDao interface. Every
 * public method hands a lambda to performSuspending on the stored RoomDatabase, which supplies the
 * connection that the lambda works on. Writes go through two adapters built once in the
 * constructor: a plain INSERT OR REPLACE for history rows, and an insert-then-update pair for
 * profiles. Reads prepare the SQL, bind the arguments, look up column indices by name and then
 * copy each row, field by field, into a new entity. Apart from the database and those two adapters
 * no state is kept, so the methods can be called in any order.
 */
package com.garnonex.pitcrewhub.`data`

import androidx.compose.runtime.`internal`.StabilityInferred
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * The class keeps only three fields: the database and the two write adapters. The adapters receive
 * a connection as an argument on every insert or upsert rather than holding one, so the same
 * adapter objects serve every write for the life of the instance and need no reset between calls.
 */
@Suppress("ConvertSecondaryConstructorToPrimary", "RemoveRedundantQualifierName", "UNCHECKED_CAST")
@StabilityInferred(parameters = 0)
public class PlayerStatsDao_Impl(
  __db: RoomDatabase,
) : PlayerStatsDao {
  /**
   * This is set in init from the constructor argument. Every read and write below gets its
   * connection through it.
   */
  private val __db: RoomDatabase

  /**
   * The column list fixes the bind indices: date is 1 and timestampUtc is 8. Reordering either the
   * list or bind without the other puts values into the wrong columns.
   */
  private val __insertAdapterOfPlayerStatsHistoryEntity: EntityInsertAdapter<PlayerStatsHistoryEntity> = object : EntityInsertAdapter<PlayerStatsHistoryEntity>() {
    // With OR REPLACE, SQLite deletes any stored row that clashes on a primary or unique key and
    // then inserts this one, so a key clash never makes the statement fail. A CHECK or foreign-key
    // violation is not resolved this way and still aborts the insert.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `player_stats_history` (`date`,`npOnlineId`,`entryType`,`driver_rating`,`dr_point_ratio`,`safety_rating`,`race_count`,`timestampUtc`) VALUES (?,?,?,?,?,?,?,?)"

    // Bind indices are 1-based. Int fields widen to Long without loss.
    protected override fun bind(statement: SQLiteStatement, entity: PlayerStatsHistoryEntity) {
      // The three text fields are bound exactly as given, with no trimming or case change. The
      // readers test date, npOnlineId and entryType with plain equality, so they match only rows
      // holding the very same strings.
      statement.bindText(1, entity.date)
      statement.bindText(2, entity.npOnlineId)
      statement.bindText(3, entity.entryType)
      statement.bindLong(4, entity.driver_rating.toLong())
      // The Float is widened to Double for storage. The read side narrows it back with toFloat and
      // gets the original Float exactly. For example, 0.1f is stored as 0.10000000149011612 and
      // reads back as 0.1f.
      statement.bindDouble(5, entity.dr_point_ratio.toDouble())
      statement.bindLong(6, entity.safety_rating.toLong())
      statement.bindLong(7, entity.race_count.toLong())
      // timestampUtc is already a Long and is bound with no conversion. getAllHistory and
      // getHistoryForDate both sort on it, so the value written here decides where the row appears
      // in their results.
      statement.bindLong(8, entity.timestampUtc)
    }
  }

  /**
   * This is a val with no initializer, so the compiler requires the assignment in init below and
   * rejects any later reassignment. It pairs the profile INSERT adapter with the profile UPDATE
   * adapter.
   */
  private val __upsertAdapterOfPlayerProfileEntity: EntityUpsertAdapter<PlayerProfileEntity>
  /**
   * Property initializers and this block run in the order they are written, so the history insert
   * adapter above already exists when this runs. That adapter never reads __db, so building it
   * before __db is assigned has no effect on it.
   */
  init {
    // The constructor parameter has the same name as the property. The this. prefix makes the line
    // assign the property; without it, the name would refer to the parameter, which cannot be
    // assigned.
    this.__db = __db
    // The upsert tries the INSERT first and falls back to the UPDATE below when the insert hits a
    // unique constraint. The UPDATE replaces every one of the 30 columns with the entity's values,
    // and nothing is merged. A field left at its default in the entity overwrites the stored
    // value.
    this.__upsertAdapterOfPlayerProfileEntity = EntityUpsertAdapter<PlayerProfileEntity>(object : EntityInsertAdapter<PlayerProfileEntity>() {
      // This has thirty placeholders, filled in bind at indices 1 to 30 in the same order as the
      // column list.
      protected override fun createQuery(): String = "INSERT INTO `player_profile` (`userId`,`nickname`,`npOnlineId`,`driverRating`,`drPointRatio`,`sportsmanshipRating`,`collectorLevel`,`license`,`garageSize`,`credits`,`distance`,`seatTime`,`cleanRaceCount`,`fastestLapCount`,`polePositionCount`,`winCount`,`raceCount`,`timestampUtc`,`dailyRaceCount`,`dailyWinCount`,`dailyTop5Count`,`dailyPoleCount`,`dailyAvgQualifyRank`,`dailyAvgRank`,`wsRaceCount`,`wsWinCount`,`wsTop5Count`,`wsPoleCount`,`wsAvgQualifyRank`,`wsAvgRank`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // This bind and the UPDATE bind below fill indices 1 to 30 in the same order. If a field is
      // added or moved in only one of them, the first save of a profile and a later save of the
      // same profile store different data.
      protected override fun bind(statement: SQLiteStatement, entity: PlayerProfileEntity) {
        // userId goes in first here. In the UPDATE it is also the value in the WHERE clause, so it
        // is the field that decides whether a later save lands on an existing row.
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.nickname)
        statement.bindText(3, entity.npOnlineId)
        statement.bindLong(4, entity.driverRating.toLong())
        // drPointRatio is widened from Float to Double in the same way as dr_point_ratio in the
        // history adapter. The profile readers narrow it back with toFloat, so a value written
        // here round-trips exactly.
        statement.bindDouble(5, entity.drPointRatio.toDouble())
        statement.bindLong(6, entity.sportsmanshipRating.toLong())
        statement.bindLong(7, entity.collectorLevel.toLong())
        statement.bindLong(8, entity.license.toLong())
        statement.bindLong(9, entity.garageSize.toLong())
        // credits, distance and seatTime go straight to bindLong without toLong, which means the
        // entity already holds them as Long. They are the only profile fields besides timestampUtc
        // that are not widened from Int.
        statement.bindLong(10, entity.credits)
        statement.bindLong(11, entity.distance)
        statement.bindLong(12, entity.seatTime)
        statement.bindLong(13, entity.cleanRaceCount.toLong())
        statement.bindLong(14, entity.fastestLapCount.toLong())
        statement.bindLong(15, entity.polePositionCount.toLong())
        statement.bindLong(16, entity.winCount.toLong())
        statement.bindLong(17, entity.raceCount.toLong())
        // timestampUtc is the sort key for getLatestProfile and getAllProfiles, so the value
        // written here decides which profile counts as the newest.
        statement.bindLong(18, entity.timestampUtc)
        statement.bindLong(19, entity.dailyRaceCount.toLong())
        statement.bindLong(20, entity.dailyWinCount.toLong())
        statement.bindLong(21, entity.dailyTop5Count.toLong())
        statement.bindLong(22, entity.dailyPoleCount.toLong())
        statement.bindDouble(23, entity.dailyAvgQualifyRank)
        statement.bindDouble(24, entity.dailyAvgRank)
        statement.bindLong(25, entity.wsRaceCount.toLong())
        statement.bindLong(26, entity.wsWinCount.toLong())
        statement.bindLong(27, entity.wsTop5Count.toLong())
        statement.bindLong(28, entity.wsPoleCount.toLong())
        statement.bindDouble(29, entity.wsAvgQualifyRank)
        statement.bindDouble(30, entity.wsAvgRank)
      }
    }, object : EntityDeleteOrUpdateAdapter<PlayerProfileEntity>() {
      // This UPDATE is the fallback half of the upsert. The adapter first tries the INSERT above,
      // and when that fails on a unique constraint it runs this statement for the same entity.
      // There are 30 SET placeholders plus one in the WHERE clause, 31 in all, so bind must fill
      // indices 1 to 31.
      protected override fun createQuery(): String = "UPDATE `player_profile` SET `userId` = ?,`nickname` = ?,`npOnlineId` = ?,`driverRating` = ?,`drPointRatio` = ?,`sportsmanshipRating` = ?,`collectorLevel` = ?,`license` = ?,`garageSize` = ?,`credits` = ?,`distance` = ?,`seatTime` = ?,`cleanRaceCount` = ?,`fastestLapCount` = ?,`polePositionCount` = ?,`winCount` = ?,`raceCount` = ?,`timestampUtc` = ?,`dailyRaceCount` = ?,`dailyWinCount` = ?,`dailyTop5Count` = ?,`dailyPoleCount` = ?,`dailyAvgQualifyRank` = ?,`dailyAvgRank` = ?,`wsRaceCount` = ?,`wsWinCount` = ?,`wsTop5Count` = ?,`wsPoleCount` = ?,`wsAvgQualifyRank` = ?,`wsAvgRank` = ? WHERE `userId` = ?"

      // Binding is by position, not by name. Each index is the nth question mark in the UPDATE
      // text, and the SET list uses the same column order as the INSERT, so this body can stay
      // line for line equal to the insert bind, with index 31 added at the end.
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
        statement.bindLong(10, entity.credits)
        statement.bindLong(11, entity.distance)
        statement.bindLong(12, entity.seatTime)
        statement.bindLong(13, entity.cleanRaceCount.toLong())
        statement.bindLong(14, entity.fastestLapCount.toLong())
        statement.bindLong(15, entity.polePositionCount.toLong())
        statement.bindLong(16, entity.winCount.toLong())
        statement.bindLong(17, entity.raceCount.toLong())
        statement.bindLong(18, entity.timestampUtc)
        statement.bindLong(19, entity.dailyRaceCount.toLong())
        statement.bindLong(20, entity.dailyWinCount.toLong())
        statement.bindLong(21, entity.dailyTop5Count.toLong())
        statement.bindLong(22, entity.dailyPoleCount.toLong())
        statement.bindDouble(23, entity.dailyAvgQualifyRank)
        statement.bindDouble(24, entity.dailyAvgRank)
        statement.bindLong(25, entity.wsRaceCount.toLong())
        statement.bindLong(26, entity.wsWinCount.toLong())
        statement.bindLong(27, entity.wsTop5Count.toLong())
        statement.bindLong(28, entity.wsPoleCount.toLong())
        statement.bindDouble(29, entity.wsAvgQualifyRank)
        statement.bindDouble(30, entity.wsAvgRank)
        // Index 31 is the WHERE userId, bound a second time after the SET userId at index 1. Both
        // hold the same value, so the key is rewritten to itself. A row is updated only when that
        // userId is already stored.
        statement.bindText(31, entity.userId)
      }
    })
  }

  /**
   * The whole list is written in one transaction (third argument true). A row that breaks a table
   * constraint makes the call throw, and none of the entries stay. A row with the same date, user and
   * entryType replaces the stored one, as the DAO's REPLACE strategy says. An empty list writes nothing.
   */
  public override suspend fun insertHistory(entries: List<PlayerStatsHistoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlayerStatsHistoryEntity.insert(_connection, entries)
  }

  /**
   * Despite the name, this upserts. Two calls with the same userId leave one row holding the
   * second call's values. The call runs in a write transaction, so the insert attempt and the
   * update fallback succeed or fail together.
   */
  public override suspend fun insertProfile(profile: PlayerProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPlayerProfileEntity.upsert(_connection, profile)
  }

  /**
   * Reads every history row for one npOnlineId and turns each into a PlayerStatsHistoryEntity. The
   * list is complete before the statement closes, so the caller gets plain objects that no longer
   * depend on the connection.
   */
  public override suspend fun getAllHistory(npOnlineId: String): List<PlayerStatsHistoryEntity> {
    // date is compared as stored text, so rows come back in the string order of date. Within one
    // date, the oldest timestampUtc comes first. An id with no rows gives an empty list, not null.
    val _sql: String = "SELECT * FROM player_stats_history WHERE npOnlineId = ? ORDER BY date ASC, timestampUtc ASC"
    // The second and third arguments are read-only and in-transaction. Reads pass true, false and
    // start no transaction. Every write in this class passes false, true.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement even when binding, a column lookup, step()
      // or a getter throws. A failed read therefore never leaves the statement open on the
      // connection. The same shape is used by every query below.
      try {
        // _argIndex counts placeholders from 1. This query has a single question mark, so the
        // index never goes past 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, npOnlineId)
        // Columns are found by name rather than position because SELECT * returns them in
        // table-definition order. A missing column throws here, before any row is read, instead of
        // mapping wrong values. Each index is resolved once and reused for every row.
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNpOnlineId: Int = getColumnIndexOrThrow(_stmt, "npOnlineId")
        val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
        // The names passed here must match the history table exactly, snake_case included. If a
        // column is renamed on the write side but not here, this lookup throws on the first read.
        val _columnIndexOfDriverRating: Int = getColumnIndexOrThrow(_stmt, "driver_rating")
        val _columnIndexOfDrPointRatio: Int = getColumnIndexOrThrow(_stmt, "dr_point_ratio")
        val _columnIndexOfSafetyRating: Int = getColumnIndexOrThrow(_stmt, "safety_rating")
        val _columnIndexOfRaceCount: Int = getColumnIndexOrThrow(_stmt, "race_count")
        val _columnIndexOfTimestampUtc: Int = getColumnIndexOrThrow(_stmt, "timestampUtc")
        // The list is built as a MutableList but returned through the List type, so callers see it
        // only through the read-only interface.
        val _result: MutableList<PlayerStatsHistoryEntity> = mutableListOf()
        // Each step() moves to the next result row and returns false once the rows run out. The
        // getters inside the loop read only the current row.
        while (_stmt.step()) {
          val _item: PlayerStatsHistoryEntity
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpNpOnlineId: String
          _tmpNpOnlineId = _stmt.getText(_columnIndexOfNpOnlineId)
          val _tmpEntryType: String
          _tmpEntryType = _stmt.getText(_columnIndexOfEntryType)
          val _tmpDriver_rating: Int
          // The column is read as a 64-bit Long and narrowed with toInt, which keeps only the low
          // 32 bits. A stored 4294967297 reads back as 1, and 2147483648 reads back as
          // -2147483648. Values written from an Int field always fit.
          _tmpDriver_rating = _stmt.getLong(_columnIndexOfDriverRating).toInt()
          val _tmpDr_point_ratio: Float
          // This narrows the stored Double back to Float. It is exact for values written through
          // the insert adapter. A Double written by other means loses precision here.
          _tmpDr_point_ratio = _stmt.getDouble(_columnIndexOfDrPointRatio).toFloat()
          val _tmpSafety_rating: Int
          // safety_rating and race_count below are narrowed from Long to Int in the same way as
          // driver_rating, and they wrap in the same way if a stored value is outside the Int
          // range.
          _tmpSafety_rating = _stmt.getLong(_columnIndexOfSafetyRating).toInt()
          val _tmpRace_count: Int
          _tmpRace_count = _stmt.getLong(_columnIndexOfRaceCount).toInt()
          val _tmpTimestampUtc: Long
          // timestampUtc is read as the full Long, so unlike the counters it is never narrowed.
          _tmpTimestampUtc = _stmt.getLong(_columnIndexOfTimestampUtc)
          // Arguments are positional and must follow the PlayerStatsHistoryEntity constructor
          // order. Swapping two Int fields, such as safety_rating and race_count, would still
          // compile and silently misplace values.
          _item = PlayerStatsHistoryEntity(_tmpDate,_tmpNpOnlineId,_tmpEntryType,_tmpDriver_rating,_tmpDr_point_ratio,_tmpSafety_rating,_tmpRace_count,_tmpTimestampUtc)
          // Rows are appended in the order step() returns them, so the list keeps the ORDER BY
          // order of the SQL.
          _result.add(_item)
        }
        // As the last expression of the try, this list becomes the value of the lambda. The
        // finally block still closes the statement before performSuspending receives that value.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up at most one history row by date, user and entry type together. It returns that row as
   * an entity, or null when none matches.
   */
  public override suspend fun getHistoryForDateAndType(
    date: String,
    npOnlineId: String,
    entryType: String,
  ): PlayerStatsHistoryEntity? {
    // There is no ORDER BY. If several rows share this date, npOnlineId and entryType, SQL does
    // not fix which one LIMIT 1 returns.
    val _sql: String = "SELECT * FROM player_stats_history WHERE date = ? AND npOnlineId = ? AND entryType = ? LIMIT 1"
    // This uses the same read-only, no-transaction mode as the other readers. Nothing is written,
    // so there is nothing to roll back if a getter throws.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        // _argIndex follows the order of the ? marks in the SQL: date, then npOnlineId, then
        // entryType.
        _argIndex = 2
        _stmt.bindText(_argIndex, npOnlineId)
        _argIndex = 3
        _stmt.bindText(_argIndex, entryType)
        // This lookup and the mapping below repeat getAllHistory line for line. Each of the three
        // history readers has its own copy, so any change to the history columns or to the entity
        // constructor has to be made in all three.
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNpOnlineId: Int = getColumnIndexOrThrow(_stmt, "npOnlineId")
        val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
        val _columnIndexOfDriverRating: Int = getColumnIndexOrThrow(_stmt, "driver_rating")
        val _columnIndexOfDrPointRatio: Int = getColumnIndexOrThrow(_stmt, "dr_point_ratio")
        val _columnIndexOfSafetyRating: Int = getColumnIndexOrThrow(_stmt, "safety_rating")
        val _columnIndexOfRaceCount: Int = getColumnIndexOrThrow(_stmt, "race_count")
        val _columnIndexOfTimestampUtc: Int = getColumnIndexOrThrow(_stmt, "timestampUtc")
        // Only the first row is read. When step() returns false there was no match and the result
        // is null.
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
          // The one matched row becomes the result directly, and no list is built. Any further
          // rows the query could produce are never stepped to.
          _result = PlayerStatsHistoryEntity(_tmpDate,_tmpNpOnlineId,_tmpEntryType,_tmpDriver_rating,_tmpDr_point_ratio,_tmpSafety_rating,_tmpRace_count,_tmpTimestampUtc)
        } else {
          // null here only means that no row matched. It is not an error, and the finally block
          // still closes the statement.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every history row for one user on one date. The list is empty when that day has no
   * rows.
   */
  public override suspend fun getHistoryForDate(date: String, npOnlineId: String):
      List<PlayerStatsHistoryEntity> {
    // This returns every entry type for the day, oldest timestampUtc first. Rows with equal
    // timestamps have no guaranteed relative order.
    val _sql: String = "SELECT * FROM player_stats_history WHERE date = ? AND npOnlineId = ? ORDER BY timestampUtc ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // date is matched with = against the stored text, so the argument must be in exactly the
        // stored format. No date parsing or normalising happens anywhere in this class.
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
          _item = PlayerStatsHistoryEntity(_tmpDate,_tmpNpOnlineId,_tmpEntryType,_tmpDriver_rating,_tmpDr_point_ratio,_tmpSafety_rating,_tmpRace_count,_tmpTimestampUtc)
          _result.add(_item)
        }
        // The list is returned in timestampUtc order. Callers that need a particular entryType
        // have to filter it themselves, or call getHistoryForDateAndType.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the single profile with the greatest timestampUtc, or null, with no user filter.
   */
  public override suspend fun getLatestProfile(): PlayerProfileEntity? {
    // This returns the newest profile by timestampUtc across all users, not one per user. It gives
    // null on an empty table. When two profiles share the top timestamp, either may be returned.
    val _sql: String = "SELECT * FROM player_profile ORDER BY timestampUtc DESC LIMIT 1"
    // This SQL has no placeholders, so nothing is bound before the column lookups.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // All thirty lookups run before step(). A schema mismatch therefore throws even when the
        // table is empty and the call would otherwise have returned null.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfNpOnlineId: Int = getColumnIndexOrThrow(_stmt, "npOnlineId")
        // Profile columns use camelCase names such as driverRating, unlike history columns such as
        // driver_rating. Lookups copied from a history reader into a profile reader, or the other
        // way round, fail at run time.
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
        val _columnIndexOfDailyRaceCount: Int = getColumnIndexOrThrow(_stmt, "dailyRaceCount")
        val _columnIndexOfDailyWinCount: Int = getColumnIndexOrThrow(_stmt, "dailyWinCount")
        val _columnIndexOfDailyTop5Count: Int = getColumnIndexOrThrow(_stmt, "dailyTop5Count")
        val _columnIndexOfDailyPoleCount: Int = getColumnIndexOrThrow(_stmt, "dailyPoleCount")
        val _columnIndexOfDailyAvgQualifyRank: Int = getColumnIndexOrThrow(_stmt, "dailyAvgQualifyRank")
        val _columnIndexOfDailyAvgRank: Int = getColumnIndexOrThrow(_stmt, "dailyAvgRank")
        val _columnIndexOfWsRaceCount: Int = getColumnIndexOrThrow(_stmt, "wsRaceCount")
        val _columnIndexOfWsWinCount: Int = getColumnIndexOrThrow(_stmt, "wsWinCount")
        val _columnIndexOfWsTop5Count: Int = getColumnIndexOrThrow(_stmt, "wsTop5Count")
        val _columnIndexOfWsPoleCount: Int = getColumnIndexOrThrow(_stmt, "wsPoleCount")
        val _columnIndexOfWsAvgQualifyRank: Int = getColumnIndexOrThrow(_stmt, "wsAvgQualifyRank")
        val _columnIndexOfWsAvgRank: Int = getColumnIndexOrThrow(_stmt, "wsAvgRank")
        // _result is a val with no value yet. The compiler checks that each branch of the if below
        // assigns it exactly once.
        val _result: PlayerProfileEntity?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpNpOnlineId: String
          _tmpNpOnlineId = _stmt.getText(_columnIndexOfNpOnlineId)
          val _tmpDriverRating: Int
          // Like the history counters, each Int profile field is read as a Long and narrowed with
          // toInt, so a stored value outside the Int range wraps instead of failing.
          _tmpDriverRating = _stmt.getLong(_columnIndexOfDriverRating).toInt()
          val _tmpDrPointRatio: Float
          // drPointRatio is narrowed from the stored Double back to Float. This returns the exact
          // original Float for any value written by the upsert adapter.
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
          // credits, distance and seatTime are Long on both sides, so they round-trip with no
          // narrowing, unlike the Int counters around them.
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
          // timestampUtc is read at full width, which keeps the sort key and the value handed back
          // to the caller identical.
          _tmpTimestampUtc = _stmt.getLong(_columnIndexOfTimestampUtc)
          val _tmpDailyRaceCount: Int
          _tmpDailyRaceCount = _stmt.getLong(_columnIndexOfDailyRaceCount).toInt()
          val _tmpDailyWinCount: Int
          _tmpDailyWinCount = _stmt.getLong(_columnIndexOfDailyWinCount).toInt()
          val _tmpDailyTop5Count: Int
          _tmpDailyTop5Count = _stmt.getLong(_columnIndexOfDailyTop5Count).toInt()
          val _tmpDailyPoleCount: Int
          _tmpDailyPoleCount = _stmt.getLong(_columnIndexOfDailyPoleCount).toInt()
          val _tmpDailyAvgQualifyRank: Double
          // The average-rank fields are Double in the entity and REAL in the row, so they are
          // bound and read without any conversion.
          _tmpDailyAvgQualifyRank = _stmt.getDouble(_columnIndexOfDailyAvgQualifyRank)
          val _tmpDailyAvgRank: Double
          _tmpDailyAvgRank = _stmt.getDouble(_columnIndexOfDailyAvgRank)
          val _tmpWsRaceCount: Int
          _tmpWsRaceCount = _stmt.getLong(_columnIndexOfWsRaceCount).toInt()
          val _tmpWsWinCount: Int
          _tmpWsWinCount = _stmt.getLong(_columnIndexOfWsWinCount).toInt()
          val _tmpWsTop5Count: Int
          _tmpWsTop5Count = _stmt.getLong(_columnIndexOfWsTop5Count).toInt()
          val _tmpWsPoleCount: Int
          _tmpWsPoleCount = _stmt.getLong(_columnIndexOfWsPoleCount).toInt()
          val _tmpWsAvgQualifyRank: Double
          _tmpWsAvgQualifyRank = _stmt.getDouble(_columnIndexOfWsAvgQualifyRank)
          val _tmpWsAvgRank: Double
          _tmpWsAvgRank = _stmt.getDouble(_columnIndexOfWsAvgRank)
          // These are thirty positional arguments in the constructor's order. Neighbouring fields
          // of the same type, such as the daily counts, would still compile if swapped, so keep
          // this list aligned with the entity.
          _result = PlayerProfileEntity(_tmpUserId,_tmpNickname,_tmpNpOnlineId,_tmpDriverRating,_tmpDrPointRatio,_tmpSportsmanshipRating,_tmpCollectorLevel,_tmpLicense,_tmpGarageSize,_tmpCredits,_tmpDistance,_tmpSeatTime,_tmpCleanRaceCount,_tmpFastestLapCount,_tmpPolePositionCount,_tmpWinCount,_tmpRaceCount,_tmpTimestampUtc,_tmpDailyRaceCount,_tmpDailyWinCount,_tmpDailyTop5Count,_tmpDailyPoleCount,_tmpDailyAvgQualifyRank,_tmpDailyAvgRank,_tmpWsRaceCount,_tmpWsWinCount,_tmpWsTop5Count,_tmpWsPoleCount,_tmpWsAvgQualifyRank,_tmpWsAvgRank)
        } else {
          // null here means the profile table has no rows at all.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one profile by userId, the same key that the upsert's UPDATE matches on.
   */
  public override suspend fun getProfileByUserId(userId: String): PlayerProfileEntity? {
    // This looks up by the same userId that the upsert's UPDATE matches on. It returns null when
    // no row has that userId.
    val _sql: String = "SELECT * FROM player_profile WHERE userId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // userId is the only argument and fills the only placeholder at index 1.
        _stmt.bindText(_argIndex, userId)
        // Each of the four profile readers has this same lookup and mapping block. A new profile
        // column has to be added to both binds in init and to all four readers, or it is written
        // but never read back.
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
        val _columnIndexOfDailyRaceCount: Int = getColumnIndexOrThrow(_stmt, "dailyRaceCount")
        val _columnIndexOfDailyWinCount: Int = getColumnIndexOrThrow(_stmt, "dailyWinCount")
        val _columnIndexOfDailyTop5Count: Int = getColumnIndexOrThrow(_stmt, "dailyTop5Count")
        val _columnIndexOfDailyPoleCount: Int = getColumnIndexOrThrow(_stmt, "dailyPoleCount")
        val _columnIndexOfDailyAvgQualifyRank: Int = getColumnIndexOrThrow(_stmt, "dailyAvgQualifyRank")
        val _columnIndexOfDailyAvgRank: Int = getColumnIndexOrThrow(_stmt, "dailyAvgRank")
        val _columnIndexOfWsRaceCount: Int = getColumnIndexOrThrow(_stmt, "wsRaceCount")
        val _columnIndexOfWsWinCount: Int = getColumnIndexOrThrow(_stmt, "wsWinCount")
        val _columnIndexOfWsTop5Count: Int = getColumnIndexOrThrow(_stmt, "wsTop5Count")
        val _columnIndexOfWsPoleCount: Int = getColumnIndexOrThrow(_stmt, "wsPoleCount")
        val _columnIndexOfWsAvgQualifyRank: Int = getColumnIndexOrThrow(_stmt, "wsAvgQualifyRank")
        val _columnIndexOfWsAvgRank: Int = getColumnIndexOrThrow(_stmt, "wsAvgRank")
        // This is assigned once, in one of the two branches below, the same way as in
        // getLatestProfile.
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
          val _tmpDailyRaceCount: Int
          _tmpDailyRaceCount = _stmt.getLong(_columnIndexOfDailyRaceCount).toInt()
          val _tmpDailyWinCount: Int
          _tmpDailyWinCount = _stmt.getLong(_columnIndexOfDailyWinCount).toInt()
          val _tmpDailyTop5Count: Int
          _tmpDailyTop5Count = _stmt.getLong(_columnIndexOfDailyTop5Count).toInt()
          val _tmpDailyPoleCount: Int
          _tmpDailyPoleCount = _stmt.getLong(_columnIndexOfDailyPoleCount).toInt()
          val _tmpDailyAvgQualifyRank: Double
          _tmpDailyAvgQualifyRank = _stmt.getDouble(_columnIndexOfDailyAvgQualifyRank)
          val _tmpDailyAvgRank: Double
          _tmpDailyAvgRank = _stmt.getDouble(_columnIndexOfDailyAvgRank)
          val _tmpWsRaceCount: Int
          _tmpWsRaceCount = _stmt.getLong(_columnIndexOfWsRaceCount).toInt()
          val _tmpWsWinCount: Int
          _tmpWsWinCount = _stmt.getLong(_columnIndexOfWsWinCount).toInt()
          val _tmpWsTop5Count: Int
          _tmpWsTop5Count = _stmt.getLong(_columnIndexOfWsTop5Count).toInt()
          val _tmpWsPoleCount: Int
          _tmpWsPoleCount = _stmt.getLong(_columnIndexOfWsPoleCount).toInt()
          val _tmpWsAvgQualifyRank: Double
          _tmpWsAvgQualifyRank = _stmt.getDouble(_columnIndexOfWsAvgQualifyRank)
          val _tmpWsAvgRank: Double
          _tmpWsAvgRank = _stmt.getDouble(_columnIndexOfWsAvgRank)
          // This is the same thirty-argument constructor call, in the same order, as in the other
          // profile readers. A change to the order in one of them must be made in all of them.
          _result = PlayerProfileEntity(_tmpUserId,_tmpNickname,_tmpNpOnlineId,_tmpDriverRating,_tmpDrPointRatio,_tmpSportsmanshipRating,_tmpCollectorLevel,_tmpLicense,_tmpGarageSize,_tmpCredits,_tmpDistance,_tmpSeatTime,_tmpCleanRaceCount,_tmpFastestLapCount,_tmpPolePositionCount,_tmpWinCount,_tmpRaceCount,_tmpTimestampUtc,_tmpDailyRaceCount,_tmpDailyWinCount,_tmpDailyTop5Count,_tmpDailyPoleCount,_tmpDailyAvgQualifyRank,_tmpDailyAvgRank,_tmpWsRaceCount,_tmpWsWinCount,_tmpWsTop5Count,_tmpWsPoleCount,_tmpWsAvgQualifyRank,_tmpWsAvgRank)
        } else {
          // null here means no profile holds this userId. deleteProfile with the same userId would
          // then remove nothing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a profile by npOnlineId instead of userId.
   */
  public override suspend fun getProfileByNpOnlineId(npOnlineId: String): PlayerProfileEntity? {
    // This matches on npOnlineId rather than userId, which is the key the upsert writes by. If
    // several profiles carry this npOnlineId, LIMIT 1 picks one with no defined order. It returns
    // null when none match.
    val _sql: String = "SELECT * FROM player_profile WHERE npOnlineId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // npOnlineId is also the column that the history queries and clearHistoryForUser filter
        // on. This is the only profile lookup that uses the key shared with the history rows.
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
        val _columnIndexOfDailyRaceCount: Int = getColumnIndexOrThrow(_stmt, "dailyRaceCount")
        val _columnIndexOfDailyWinCount: Int = getColumnIndexOrThrow(_stmt, "dailyWinCount")
        val _columnIndexOfDailyTop5Count: Int = getColumnIndexOrThrow(_stmt, "dailyTop5Count")
        val _columnIndexOfDailyPoleCount: Int = getColumnIndexOrThrow(_stmt, "dailyPoleCount")
        val _columnIndexOfDailyAvgQualifyRank: Int = getColumnIndexOrThrow(_stmt, "dailyAvgQualifyRank")
        val _columnIndexOfDailyAvgRank: Int = getColumnIndexOrThrow(_stmt, "dailyAvgRank")
        val _columnIndexOfWsRaceCount: Int = getColumnIndexOrThrow(_stmt, "wsRaceCount")
        val _columnIndexOfWsWinCount: Int = getColumnIndexOrThrow(_stmt, "wsWinCount")
        val _columnIndexOfWsTop5Count: Int = getColumnIndexOrThrow(_stmt, "wsTop5Count")
        val _columnIndexOfWsPoleCount: Int = getColumnIndexOrThrow(_stmt, "wsPoleCount")
        val _columnIndexOfWsAvgQualifyRank: Int = getColumnIndexOrThrow(_stmt, "wsAvgQualifyRank")
        val _columnIndexOfWsAvgRank: Int = getColumnIndexOrThrow(_stmt, "wsAvgRank")
        // Assigned in exactly one branch below, as in the other single-profile readers.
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
          val _tmpDailyRaceCount: Int
          _tmpDailyRaceCount = _stmt.getLong(_columnIndexOfDailyRaceCount).toInt()
          val _tmpDailyWinCount: Int
          _tmpDailyWinCount = _stmt.getLong(_columnIndexOfDailyWinCount).toInt()
          val _tmpDailyTop5Count: Int
          _tmpDailyTop5Count = _stmt.getLong(_columnIndexOfDailyTop5Count).toInt()
          val _tmpDailyPoleCount: Int
          _tmpDailyPoleCount = _stmt.getLong(_columnIndexOfDailyPoleCount).toInt()
          val _tmpDailyAvgQualifyRank: Double
          _tmpDailyAvgQualifyRank = _stmt.getDouble(_columnIndexOfDailyAvgQualifyRank)
          val _tmpDailyAvgRank: Double
          _tmpDailyAvgRank = _stmt.getDouble(_columnIndexOfDailyAvgRank)
          val _tmpWsRaceCount: Int
          _tmpWsRaceCount = _stmt.getLong(_columnIndexOfWsRaceCount).toInt()
          val _tmpWsWinCount: Int
          _tmpWsWinCount = _stmt.getLong(_columnIndexOfWsWinCount).toInt()
          val _tmpWsTop5Count: Int
          _tmpWsTop5Count = _stmt.getLong(_columnIndexOfWsTop5Count).toInt()
          val _tmpWsPoleCount: Int
          _tmpWsPoleCount = _stmt.getLong(_columnIndexOfWsPoleCount).toInt()
          val _tmpWsAvgQualifyRank: Double
          _tmpWsAvgQualifyRank = _stmt.getDouble(_columnIndexOfWsAvgQualifyRank)
          val _tmpWsAvgRank: Double
          _tmpWsAvgRank = _stmt.getDouble(_columnIndexOfWsAvgRank)
          // The profile returned can have any userId. Callers that go on to call deleteProfile or
          // upsert need to take the userId from this entity.
          _result = PlayerProfileEntity(_tmpUserId,_tmpNickname,_tmpNpOnlineId,_tmpDriverRating,_tmpDrPointRatio,_tmpSportsmanshipRating,_tmpCollectorLevel,_tmpLicense,_tmpGarageSize,_tmpCredits,_tmpDistance,_tmpSeatTime,_tmpCleanRaceCount,_tmpFastestLapCount,_tmpPolePositionCount,_tmpWinCount,_tmpRaceCount,_tmpTimestampUtc,_tmpDailyRaceCount,_tmpDailyWinCount,_tmpDailyTop5Count,_tmpDailyPoleCount,_tmpDailyAvgQualifyRank,_tmpDailyAvgRank,_tmpWsRaceCount,_tmpWsWinCount,_tmpWsTop5Count,_tmpWsPoleCount,_tmpWsAvgQualifyRank,_tmpWsAvgRank)
        } else {
          // null here means no profile carries this npOnlineId.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every stored profile as an entity.
   */
  public override suspend fun getAllProfiles(): List<PlayerProfileEntity> {
    // Profiles come back newest first. An empty table gives an empty list.
    val _sql: String = "SELECT * FROM player_profile ORDER BY timestampUtc DESC"
    // This is a plain read with no arguments, like getLatestProfile, but it collects all rows
    // instead of stopping at the first.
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
        val _columnIndexOfDailyRaceCount: Int = getColumnIndexOrThrow(_stmt, "dailyRaceCount")
        val _columnIndexOfDailyWinCount: Int = getColumnIndexOrThrow(_stmt, "dailyWinCount")
        val _columnIndexOfDailyTop5Count: Int = getColumnIndexOrThrow(_stmt, "dailyTop5Count")
        val _columnIndexOfDailyPoleCount: Int = getColumnIndexOrThrow(_stmt, "dailyPoleCount")
        val _columnIndexOfDailyAvgQualifyRank: Int = getColumnIndexOrThrow(_stmt, "dailyAvgQualifyRank")
        val _columnIndexOfDailyAvgRank: Int = getColumnIndexOrThrow(_stmt, "dailyAvgRank")
        val _columnIndexOfWsRaceCount: Int = getColumnIndexOrThrow(_stmt, "wsRaceCount")
        val _columnIndexOfWsWinCount: Int = getColumnIndexOrThrow(_stmt, "wsWinCount")
        val _columnIndexOfWsTop5Count: Int = getColumnIndexOrThrow(_stmt, "wsTop5Count")
        val _columnIndexOfWsPoleCount: Int = getColumnIndexOrThrow(_stmt, "wsPoleCount")
        val _columnIndexOfWsAvgQualifyRank: Int = getColumnIndexOrThrow(_stmt, "wsAvgQualifyRank")
        val _columnIndexOfWsAvgRank: Int = getColumnIndexOrThrow(_stmt, "wsAvgRank")
        // The list is built as a MutableList and returned as a List, as in getAllHistory.
        val _result: MutableList<PlayerProfileEntity> = mutableListOf()
        // Every row is turned into an entity before the call returns, so the whole table is held
        // in memory at once. The cost grows with the number of profiles.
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
          val _tmpDailyRaceCount: Int
          _tmpDailyRaceCount = _stmt.getLong(_columnIndexOfDailyRaceCount).toInt()
          val _tmpDailyWinCount: Int
          _tmpDailyWinCount = _stmt.getLong(_columnIndexOfDailyWinCount).toInt()
          val _tmpDailyTop5Count: Int
          _tmpDailyTop5Count = _stmt.getLong(_columnIndexOfDailyTop5Count).toInt()
          val _tmpDailyPoleCount: Int
          _tmpDailyPoleCount = _stmt.getLong(_columnIndexOfDailyPoleCount).toInt()
          val _tmpDailyAvgQualifyRank: Double
          _tmpDailyAvgQualifyRank = _stmt.getDouble(_columnIndexOfDailyAvgQualifyRank)
          val _tmpDailyAvgRank: Double
          _tmpDailyAvgRank = _stmt.getDouble(_columnIndexOfDailyAvgRank)
          val _tmpWsRaceCount: Int
          _tmpWsRaceCount = _stmt.getLong(_columnIndexOfWsRaceCount).toInt()
          val _tmpWsWinCount: Int
          _tmpWsWinCount = _stmt.getLong(_columnIndexOfWsWinCount).toInt()
          val _tmpWsTop5Count: Int
          _tmpWsTop5Count = _stmt.getLong(_columnIndexOfWsTop5Count).toInt()
          val _tmpWsPoleCount: Int
          _tmpWsPoleCount = _stmt.getLong(_columnIndexOfWsPoleCount).toInt()
          val _tmpWsAvgQualifyRank: Double
          _tmpWsAvgQualifyRank = _stmt.getDouble(_columnIndexOfWsAvgQualifyRank)
          val _tmpWsAvgRank: Double
          _tmpWsAvgRank = _stmt.getDouble(_columnIndexOfWsAvgRank)
          _item = PlayerProfileEntity(_tmpUserId,_tmpNickname,_tmpNpOnlineId,_tmpDriverRating,_tmpDrPointRatio,_tmpSportsmanshipRating,_tmpCollectorLevel,_tmpLicense,_tmpGarageSize,_tmpCredits,_tmpDistance,_tmpSeatTime,_tmpCleanRaceCount,_tmpFastestLapCount,_tmpPolePositionCount,_tmpWinCount,_tmpRaceCount,_tmpTimestampUtc,_tmpDailyRaceCount,_tmpDailyWinCount,_tmpDailyTop5Count,_tmpDailyPoleCount,_tmpDailyAvgQualifyRank,_tmpDailyAvgRank,_tmpWsRaceCount,_tmpWsWinCount,_tmpWsTop5Count,_tmpWsPoleCount,_tmpWsAvgQualifyRank,_tmpWsAvgRank)
          // Appending in step order keeps the newest-first order of the SQL.
          _result.add(_item)
        }
        // This list is the value of the lambda, and the statement is closed in finally before it
        // is returned.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This deletes only history rows; the profile carrying this npOnlineId stays. A single step()
   * runs the DELETE, and matching zero rows is not an error.
   */
  public override suspend fun clearHistoryForUser(npOnlineId: String): Unit {
    // A DELETE removes rows but yields none, so the statement needs no column lookups.
    val _sql: String = "DELETE FROM player_stats_history WHERE npOnlineId = ?"
    // Deletes run in a write transaction, like the inserts, so the removal takes effect as one
    // unit or not at all.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // npOnlineId fills the single placeholder, and rows are matched by exact text equality.
        _stmt.bindText(_argIndex, npOnlineId)
        // For a DELETE, one step() runs the whole statement. Its Boolean result is discarded
        // because the lambda's expected type is Unit, so the caller never learns how many rows
        // were removed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This removes history for every user in one statement. Profiles are left as they are.
   */
  public override suspend fun clearAllHistory(): Unit {
    // With no WHERE clause, this one statement empties the history table.
    val _sql: String = "DELETE FROM player_stats_history"
    // The same write-transaction mode is used as for the per-user delete.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step() removes every row. An already empty table is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This removes the profile row only. History rows are selected by npOnlineId, not userId, and
   * are not touched.
   */
  public override suspend fun deleteProfile(userId: String): Unit {
    // Matches rows by userId, the same key the upsert uses, not by npOnlineId.
    val _sql: String = "DELETE FROM player_profile WHERE userId = ?"
    // This runs in a write transaction, so the delete takes effect as one unit or not at all.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        // As with the other deletes, a userId with no stored profile removes nothing and the call
        // returns normally.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This removes every profile. History rows are left as they are.
   */
  public override suspend fun clearAllProfiles(): Unit {
    // With no WHERE clause, this one statement empties the profile table.
    val _sql: String = "DELETE FROM player_profile"
    // This uses the same write-transaction mode as the other deletes.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step() removes every profile. Running it on an empty table is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The companion holds no state, so getRequiredConverters can be called without a database or an
   * instance of this class.
   */
  public companion object {
    /**
     * No type converters are needed, because every field binds directly as TEXT, INTEGER or REAL.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
