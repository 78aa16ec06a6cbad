/*
 * Maps lap records between Kotlin objects and the `saved_laps` SQLite table through Room's
 * connection API. Every operation follows the same steps: it runs a block through
 * `performSuspending` on the shared `__db`, prepares one statement, binds arguments by position,
 * steps through the rows and closes the statement in a `finally`. Writes run as read-write
 * transactions, and reads open read-only connections. Reads rebuild entities by looking up each
 * column index by name. Writes bind fields in the same column order that the insert SQL lists. The
 * `pitstop*` entity fields are stored in the `start*` columns, both on insert and when rows are
 * read back.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

public class SavedLapDao_Impl(
  __db: RoomDatabase,
) : SavedLapDao {
  /**
   * The database handle shared by every method; each query and write is scheduled through it.
   */
  private val __db: RoomDatabase

  /**
   * The insert adapter is built once in `init` and reused by `insertLap`, so the insert SQL and
   * its binding order live in one place.
   */
  private val __insertAdapterOfSavedLapEntity: EntityInsertAdapter<SavedLapEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSavedLapEntity = object : EntityInsertAdapter<SavedLapEntity>() {
      // `nullif(?, 0)` binds an id of 0 as NULL rather than the literal 0, so an entity that
      // hasn't been given an id yet doesn't collide with a row keyed 0. `OR REPLACE` means an
      // entity whose nonzero id already exists overwrites that whole row instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `saved_laps` (`id`,`date`,`carId`,`carName`,`trackLengthMeters`,`trackName`,`lapTimeMillis`,`bestLapTimeMillis`,`filePath`,`fileSize`,`startX`,`startZ`,`startVelocityX`,`startVelocityZ`,`uploaderName`,`lapNumber`,`isTimeTrial`,`sharedUuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binding positions 1 to 18 must follow the column list in `createQuery` exactly. A field
      // bound at the wrong index would be stored in a neighbouring column without any error.
      protected override fun bind(statement: SQLiteStatement, entity: SavedLapEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.date)
        statement.bindLong(3, entity.carId.toLong())
        statement.bindText(4, entity.carName)
        // Float and Int fields are widened to the Double and Long that SQLiteStatement accepts.
        // The read methods narrow them back with `toFloat`/`toInt`.
        statement.bindDouble(5, entity.trackLengthMeters.toDouble())
        statement.bindText(6, entity.trackName)
        statement.bindLong(7, entity.lapTimeMillis.toLong())
        statement.bindLong(8, entity.bestLapTimeMillis.toLong())
        statement.bindText(9, entity.filePath)
        statement.bindLong(10, entity.fileSize)
        // Pitstop fields fill the `startX`, `startZ`, `startVelocityX` and `startVelocityZ`
        // placeholders. `findTrackNameByStartLine` matches against these same columns.
        statement.bindDouble(11, entity.pitstopX.toDouble())
        statement.bindDouble(12, entity.pitstopZ.toDouble())
        statement.bindDouble(13, entity.pitstopVelocityX.toDouble())
        statement.bindDouble(14, entity.pitstopVelocityZ.toDouble())
        // A nullable field is copied to a local so the null check and the bind see the same value.
        // A null value binds SQL NULL, since `bindText` takes only non-null strings.
        val _tmpUploaderName: String? = entity.uploaderName
        if (_tmpUploaderName == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpUploaderName)
        }
        statement.bindLong(16, entity.lapNumber.toLong())
        // The Boolean is stored as the integer 1 or 0. The read side treats any nonzero value as
        // true.
        val _tmp: Int = if (entity.isTimeTrial) 1 else 0
        statement.bindLong(17, _tmp.toLong())
        val _tmpSharedUuid: String? = entity.sharedUuid
        if (_tmpSharedUuid == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpSharedUuid)
        }
      }
    }
  }

  /**
   * `performSuspending(__db, false, true)` runs the insert on a writable connection inside a
   * transaction. The returned Long is the row id reported by `insertAndReturnId`, which is the new
   * key when the id was 0.
   */
  public override suspend fun insertLap(lap: SavedLapEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfSavedLapEntity.insertAndReturnId(_connection, lap)
    _result
  }

  /**
   * Returns every lap, newest `date` first. An empty table yields an empty list, not null.
   */
  public override suspend fun getAllLaps(): List<SavedLapEntity> {
    val _sql: String = "SELECT * FROM saved_laps ORDER BY date DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name because `SELECT *` doesn't tie field order to the entity. A
        // missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCarId: Int = getColumnIndexOrThrow(_stmt, "carId")
        val _columnIndexOfCarName: Int = getColumnIndexOrThrow(_stmt, "carName")
        val _columnIndexOfTrackLengthMeters: Int = getColumnIndexOrThrow(_stmt,
            "trackLengthMeters")
        val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
        val _columnIndexOfLapTimeMillis: Int = getColumnIndexOrThrow(_stmt, "lapTimeMillis")
        val _columnIndexOfBestLapTimeMillis: Int = getColumnIndexOrThrow(_stmt, "bestLapTimeMillis")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfPitstopX: Int = getColumnIndexOrThrow(_stmt, "startX")
        val _columnIndexOfPitstopZ: Int = getColumnIndexOrThrow(_stmt, "startZ")
        val _columnIndexOfPitstopVelocityX: Int = getColumnIndexOrThrow(_stmt, "startVelocityX")
        val _columnIndexOfPitstopVelocityZ: Int = getColumnIndexOrThrow(_stmt, "startVelocityZ")
        val _columnIndexOfUploaderName: Int = getColumnIndexOrThrow(_stmt, "uploaderName")
        val _columnIndexOfLapNumber: Int = getColumnIndexOrThrow(_stmt, "lapNumber")
        val _columnIndexOfIsTimeTrial: Int = getColumnIndexOrThrow(_stmt, "isTimeTrial")
        val _columnIndexOfSharedUuid: Int = getColumnIndexOrThrow(_stmt, "sharedUuid")
        val _result: MutableList<SavedLapEntity> = mutableListOf()
        // Each `step()` moves to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: SavedLapEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpCarId: Int
          // `toInt()` keeps only the low 32 bits, so a stored value outside the Int range would
          // come back changed.
          _tmpCarId = _stmt.getLong(_columnIndexOfCarId).toInt()
          val _tmpCarName: String
          _tmpCarName = _stmt.getText(_columnIndexOfCarName)
          val _tmpTrackLengthMeters: Float
          _tmpTrackLengthMeters = _stmt.getDouble(_columnIndexOfTrackLengthMeters).toFloat()
          val _tmpTrackName: String
          _tmpTrackName = _stmt.getText(_columnIndexOfTrackName)
          val _tmpLapTimeMillis: Int
          _tmpLapTimeMillis = _stmt.getLong(_columnIndexOfLapTimeMillis).toInt()
          val _tmpBestLapTimeMillis: Int
          _tmpBestLapTimeMillis = _stmt.getLong(_columnIndexOfBestLapTimeMillis).toInt()
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpPitstopX: Float
          _tmpPitstopX = _stmt.getDouble(_columnIndexOfPitstopX).toFloat()
          val _tmpPitstopZ: Float
          _tmpPitstopZ = _stmt.getDouble(_columnIndexOfPitstopZ).toFloat()
          val _tmpPitstopVelocityX: Float
          _tmpPitstopVelocityX = _stmt.getDouble(_columnIndexOfPitstopVelocityX).toFloat()
          val _tmpPitstopVelocityZ: Float
          _tmpPitstopVelocityZ = _stmt.getDouble(_columnIndexOfPitstopVelocityZ).toFloat()
          val _tmpUploaderName: String?
          if (_stmt.isNull(_columnIndexOfUploaderName)) {
            _tmpUploaderName = null
          } else {
            _tmpUploaderName = _stmt.getText(_columnIndexOfUploaderName)
          }
          val _tmpLapNumber: Int
          _tmpLapNumber = _stmt.getLong(_columnIndexOfLapNumber).toInt()
          val _tmpIsTimeTrial: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTimeTrial).toInt()
          _tmpIsTimeTrial = _tmp != 0
          val _tmpSharedUuid: String?
          if (_stmt.isNull(_columnIndexOfSharedUuid)) {
            _tmpSharedUuid = null
          } else {
            _tmpSharedUuid = _stmt.getText(_columnIndexOfSharedUuid)
          }
          _item =
              SavedLapEntity(_tmpId,_tmpDate,_tmpCarId,_tmpCarName,_tmpTrackLengthMeters,_tmpTrackName,_tmpLapTimeMillis,_tmpBestLapTimeMillis,_tmpFilePath,_tmpFileSize,_tmpPitstopX,_tmpPitstopZ,_tmpPitstopVelocityX,_tmpPitstopVelocityZ,_tmpUploaderName,_tmpLapNumber,_tmpIsTimeTrial,_tmpSharedUuid)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each distinct `trackName` once. The query has no ORDER BY, so callers can't rely on
   * the order of the list.
   */
  public override suspend fun getUniqueTracks(): List<String> {
    val _sql: String = "SELECT DISTINCT trackName FROM saved_laps"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a stored lap whose start point lies within `coordTolerance` of (x, z) on both axes and
   * whose start heading points in the same general direction as (velX, velZ). Returns its track
   * name, or null if no lap qualifies.
   */
  public override suspend fun findTrackNameByStartLine(
    x: Float,
    z: Float,
    coordTolerance: Float,
    velX: Float,
    velZ: Float,
  ): String? {
    // Example: a stored lap has start (100, 50) and velocity (1, 0). A query with x=102, z=49,
    // tolerance 5 and velocity (0.5, 0.5) gives |2|<5, |−1|<5 and a dot product of 0.5>0, so it
    // matches. With velocity (−1, 0) the dot product is −1 and the lap is skipped. Both tests are
    // strict, so a distance equal to the tolerance, or a perpendicular heading, doesn't match.
    val _sql: String =
        "\n        SELECT trackName FROM saved_laps \n        WHERE ABS(startX - ?) < ? \n          AND ABS(startZ - ?) < ?\n          AND (startVelocityX * ? + startVelocityZ * ?) > 0 \n        LIMIT 1\n    "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Arguments follow placeholder order, which is x, tolerance, z, tolerance, velX, velZ.
        // That is why `coordTolerance` is bound twice.
        _stmt.bindDouble(_argIndex, x.toDouble())
        _argIndex = 2
        _stmt.bindDouble(_argIndex, coordTolerance.toDouble())
        _argIndex = 3
        _stmt.bindDouble(_argIndex, z.toDouble())
        _argIndex = 4
        _stmt.bindDouble(_argIndex, coordTolerance.toDouble())
        _argIndex = 5
        _stmt.bindDouble(_argIndex, velX.toDouble())
        _argIndex = 6
        _stmt.bindDouble(_argIndex, velZ.toDouble())
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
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
   * Looks up a single lap by primary key. Returns null when no row has that id.
   */
  public override suspend fun getLapById(id: Long): SavedLapEntity? {
    val _sql: String = "SELECT * FROM saved_laps WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Column indices are looked up after binding. This is fine because binding doesn't change
        // the result columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCarId: Int = getColumnIndexOrThrow(_stmt, "carId")
        val _columnIndexOfCarName: Int = getColumnIndexOrThrow(_stmt, "carName")
        val _columnIndexOfTrackLengthMeters: Int = getColumnIndexOrThrow(_stmt,
            "trackLengthMeters")
        val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
        val _columnIndexOfLapTimeMillis: Int = getColumnIndexOrThrow(_stmt, "lapTimeMillis")
        val _columnIndexOfBestLapTimeMillis: Int = getColumnIndexOrThrow(_stmt, "bestLapTimeMillis")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfPitstopX: Int = getColumnIndexOrThrow(_stmt, "startX")
        val _columnIndexOfPitstopZ: Int = getColumnIndexOrThrow(_stmt, "startZ")
        val _columnIndexOfPitstopVelocityX: Int = getColumnIndexOrThrow(_stmt, "startVelocityX")
        val _columnIndexOfPitstopVelocityZ: Int = getColumnIndexOrThrow(_stmt, "startVelocityZ")
        val _columnIndexOfUploaderName: Int = getColumnIndexOrThrow(_stmt, "uploaderName")
        val _columnIndexOfLapNumber: Int = getColumnIndexOrThrow(_stmt, "lapNumber")
        val _columnIndexOfIsTimeTrial: Int = getColumnIndexOrThrow(_stmt, "isTimeTrial")
        val _columnIndexOfSharedUuid: Int = getColumnIndexOrThrow(_stmt, "sharedUuid")
        val _result: SavedLapEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpCarId: Int
          _tmpCarId = _stmt.getLong(_columnIndexOfCarId).toInt()
          val _tmpCarName: String
          _tmpCarName = _stmt.getText(_columnIndexOfCarName)
          val _tmpTrackLengthMeters: Float
          _tmpTrackLengthMeters = _stmt.getDouble(_columnIndexOfTrackLengthMeters).toFloat()
          val _tmpTrackName: String
          _tmpTrackName = _stmt.getText(_columnIndexOfTrackName)
          val _tmpLapTimeMillis: Int
          _tmpLapTimeMillis = _stmt.getLong(_columnIndexOfLapTimeMillis).toInt()
          val _tmpBestLapTimeMillis: Int
          _tmpBestLapTimeMillis = _stmt.getLong(_columnIndexOfBestLapTimeMillis).toInt()
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpPitstopX: Float
          _tmpPitstopX = _stmt.getDouble(_columnIndexOfPitstopX).toFloat()
          val _tmpPitstopZ: Float
          _tmpPitstopZ = _stmt.getDouble(_columnIndexOfPitstopZ).toFloat()
          val _tmpPitstopVelocityX: Float
          _tmpPitstopVelocityX = _stmt.getDouble(_columnIndexOfPitstopVelocityX).toFloat()
          val _tmpPitstopVelocityZ: Float
          _tmpPitstopVelocityZ = _stmt.getDouble(_columnIndexOfPitstopVelocityZ).toFloat()
          val _tmpUploaderName: String?
          if (_stmt.isNull(_columnIndexOfUploaderName)) {
            _tmpUploaderName = null
          } else {
            _tmpUploaderName = _stmt.getText(_columnIndexOfUploaderName)
          }
          val _tmpLapNumber: Int
          _tmpLapNumber = _stmt.getLong(_columnIndexOfLapNumber).toInt()
          val _tmpIsTimeTrial: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTimeTrial).toInt()
          _tmpIsTimeTrial = _tmp != 0
          val _tmpSharedUuid: String?
          if (_stmt.isNull(_columnIndexOfSharedUuid)) {
            _tmpSharedUuid = null
          } else {
            _tmpSharedUuid = _stmt.getText(_columnIndexOfSharedUuid)
          }
          _result =
              SavedLapEntity(_tmpId,_tmpDate,_tmpCarId,_tmpCarName,_tmpTrackLengthMeters,_tmpTrackName,_tmpLapTimeMillis,_tmpBestLapTimeMillis,_tmpFilePath,_tmpFileSize,_tmpPitstopX,_tmpPitstopZ,_tmpPitstopVelocityX,_tmpPitstopVelocityZ,_tmpUploaderName,_tmpLapNumber,_tmpIsTimeTrial,_tmpSharedUuid)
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
   * Sets the shared UUID on one lap. An id with no row updates nothing and raises no error,
   * because the result of `step()` isn't checked.
   */
  public override suspend fun updateSharedUuid(id: Long, sharedUuid: String) {
    val _sql: String = "UPDATE saved_laps SET sharedUuid = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The SET value takes placeholder 1 and the WHERE id takes placeholder 2, following their
        // order in the SQL.
        _stmt.bindText(_argIndex, sharedUuid)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Renames every lap stored under `oldName` in one statement. If `newName` already exists, both
   * groups then share one name, and `getUniqueTracks` lists it once.
   */
  public override suspend fun updateTrackName(oldName: String, newName: String) {
    val _sql: String = "UPDATE saved_laps SET trackName = ? WHERE trackName = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newName)
        _argIndex = 2
        _stmt.bindText(_argIndex, oldName)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes at most one row, because `id` is matched exactly. A missing id is a silent no-op.
   */
  public override suspend fun deleteLapById(id: Long) {
    val _sql: String = "DELETE FROM saved_laps WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column is read and written with built-in SQLite types,
     * and the Boolean is converted inline.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
