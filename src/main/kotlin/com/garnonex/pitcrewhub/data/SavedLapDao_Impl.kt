/*
 * Stores and reads lap records in the saved_laps table of a Room database. It offers one insert
 * path, several queries that rebuild SavedLapEntity objects from rows, and single-statement
 * updates and a delete. Every method runs its SQL inside performSuspending, which hands the block
 * a connection: reads pass isReadOnly true with no transaction, and writes pass isReadOnly false
 * inside a transaction. Each method prepares a statement, binds arguments in placeholder order,
 * steps through the result and closes the statement in a finally block. The entity's pitstop
 * fields are written to and read from the startX, startZ, startVelocityX and startVelocityZ
 * columns, so the insert and the reads must keep that pairing.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements SavedLapDao against the RoomDatabase passed to the constructor. Besides that database
 * it holds only one insert adapter, built once in init.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class SavedLapDao_Impl(
  __db: RoomDatabase,
) : SavedLapDao {
  /**
   * Database used by every method; each call gets its connection through performSuspending, and no
   * connection is kept in this class.
   */
  private val __db: RoomDatabase

  /**
   * Created once in init and reused by every insertLap call; it pairs the INSERT text with the
   * matching bind order.
   */
  private val __insertAdapterOfSavedLapEntity: EntityInsertAdapter<SavedLapEntity>
  /**
   * Both vals are assigned here, so the adapter exists before any method can be called on the
   * instance.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfSavedLapEntity = object : EntityInsertAdapter<SavedLapEntity>() {
      // INSERT OR REPLACE makes a row whose key collides with an existing row replace that row
      // instead of failing. The first value goes through nullif(?, 0), so an entity with id 0 is
      // inserted with a NULL id while any other id is kept. For example, id 0 sends NULL, and id
      // 42 sends 42 and overwrites lap 42 if it exists. The 24 column names fix the placeholder
      // numbers that bind uses.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `saved_laps` (`id`,`date`,`carId`,`carName`,`trackLengthMeters`,`trackName`,`lapTimeMillis`,`bestLapTimeMillis`,`filePath`,`fileSize`,`startX`,`startZ`,`startVelocityX`,`startVelocityZ`,`uploaderName`,`lapNumber`,`isTimeTrial`,`sharedUuid`,`patchVersion`,`youtubeUrl`,`videoSyncOffsetMs`,`stintUuid`,`tireType`,`shareComment`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds entity fields to placeholders 1 to 24 in the column order of createQuery. SQLite
      // matches them by position only, so a change to either list must be made in both.
      protected override fun bind(statement: SQLiteStatement, entity: SavedLapEntity) {
        // Bound as a plain number; the nullif in the SQL, not this code, turns 0 into NULL.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.date)
        // Int fields such as carId, lapTimeMillis and lapNumber are bound as Long. The readers
        // narrow them back with toInt, which returns the same value for anything that started as
        // an Int.
        statement.bindLong(3, entity.carId.toLong())
        statement.bindText(4, entity.carName)
        // Float fields are widened to Double without loss, so reading them back with
        // getDouble().toFloat() returns the same Float that was stored.
        statement.bindDouble(5, entity.trackLengthMeters.toDouble())
        statement.bindText(6, entity.trackName)
        statement.bindLong(7, entity.lapTimeMillis.toLong())
        statement.bindLong(8, entity.bestLapTimeMillis.toLong())
        statement.bindText(9, entity.filePath)
        statement.bindLong(10, entity.fileSize)
        // The pitstop position and velocity go into the start* columns; every read method maps
        // those columns back to the same pitstop fields.
        statement.bindDouble(11, entity.pitstopX.toDouble())
        statement.bindDouble(12, entity.pitstopZ.toDouble())
        statement.bindDouble(13, entity.pitstopVelocityX.toDouble())
        statement.bindDouble(14, entity.pitstopVelocityZ.toDouble())
        // Each nullable text field is copied to a local and bound with bindNull when absent, so
        // the column holds SQL NULL rather than text. The readers use isNull to restore null.
        val _tmpUploaderName: String? = entity.uploaderName
        if (_tmpUploaderName == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpUploaderName)
        }
        statement.bindLong(16, entity.lapNumber.toLong())
        // The Boolean is stored as 1 or 0; the readers treat any nonzero value as true.
        val _tmp: Int = if (entity.isTimeTrial) 1 else 0
        statement.bindLong(17, _tmp.toLong())
        val _tmpSharedUuid: String? = entity.sharedUuid
        if (_tmpSharedUuid == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpSharedUuid)
        }
        val _tmpPatchVersion: String? = entity.patchVersion
        if (_tmpPatchVersion == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpPatchVersion)
        }
        val _tmpYoutubeUrl: String? = entity.youtubeUrl
        if (_tmpYoutubeUrl == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpYoutubeUrl)
        }
        // Always bound as a number, even when youtubeUrl is null.
        statement.bindLong(21, entity.videoSyncOffsetMs)
        val _tmpStintUuid: String? = entity.stintUuid
        if (_tmpStintUuid == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpStintUuid)
        }
        val _tmpTireType: String? = entity.tireType
        if (_tmpTireType == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpTireType)
        }
        val _tmpShareComment: String? = entity.shareComment
        if (_tmpShareComment == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpShareComment)
        }
      }
    }
  }

  /**
   * Runs the adapter in a writable transaction and returns the row id that insertAndReturnId
   * reports for the row just written. For an entity with id 0, that is the id SQLite chose for the
   * NULL key.
   */
  public override suspend fun insertLap(lap: SavedLapEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfSavedLapEntity.insertAndReturnId(_connection, lap)
    _result
  }

  /**
   * Returns every lap with the largest date first. An empty table gives an empty list, not null.
   */
  public override suspend fun getAllLaps(): List<SavedLapEntity> {
    // Sorting happens in SQL, so the list arrives already ordered. Date was bound with bindLong,
    // so it is compared as a number.
    val _sql: String = "SELECT * FROM saved_laps ORDER BY date DESC"
    // The second and third arguments of performSuspending are isReadOnly and inTransaction;
    // queries pass true and false.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before stepping, so the row loop reads by
        // index. A result missing any of these columns throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCarId: Int = getColumnIndexOrThrow(_stmt, "carId")
        val _columnIndexOfCarName: Int = getColumnIndexOrThrow(_stmt, "carName")
        val _columnIndexOfTrackLengthMeters: Int = getColumnIndexOrThrow(_stmt, "trackLengthMeters")
        val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
        val _columnIndexOfLapTimeMillis: Int = getColumnIndexOrThrow(_stmt, "lapTimeMillis")
        val _columnIndexOfBestLapTimeMillis: Int = getColumnIndexOrThrow(_stmt, "bestLapTimeMillis")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        // The pitstop locals read the start* columns, matching where bind wrote them.
        val _columnIndexOfPitstopX: Int = getColumnIndexOrThrow(_stmt, "startX")
        val _columnIndexOfPitstopZ: Int = getColumnIndexOrThrow(_stmt, "startZ")
        val _columnIndexOfPitstopVelocityX: Int = getColumnIndexOrThrow(_stmt, "startVelocityX")
        val _columnIndexOfPitstopVelocityZ: Int = getColumnIndexOrThrow(_stmt, "startVelocityZ")
        val _columnIndexOfUploaderName: Int = getColumnIndexOrThrow(_stmt, "uploaderName")
        val _columnIndexOfLapNumber: Int = getColumnIndexOrThrow(_stmt, "lapNumber")
        val _columnIndexOfIsTimeTrial: Int = getColumnIndexOrThrow(_stmt, "isTimeTrial")
        val _columnIndexOfSharedUuid: Int = getColumnIndexOrThrow(_stmt, "sharedUuid")
        val _columnIndexOfPatchVersion: Int = getColumnIndexOrThrow(_stmt, "patchVersion")
        val _columnIndexOfYoutubeUrl: Int = getColumnIndexOrThrow(_stmt, "youtubeUrl")
        val _columnIndexOfVideoSyncOffsetMs: Int = getColumnIndexOrThrow(_stmt, "videoSyncOffsetMs")
        val _columnIndexOfStintUuid: Int = getColumnIndexOrThrow(_stmt, "stintUuid")
        val _columnIndexOfTireType: Int = getColumnIndexOrThrow(_stmt, "tireType")
        val _columnIndexOfShareComment: Int = getColumnIndexOrThrow(_stmt, "shareComment")
        // A new list is built on each call and filled in row order.
        val _result: MutableList<SavedLapEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one, which ends the loop;
        // with no rows the list stays empty.
        while (_stmt.step()) {
          val _item: SavedLapEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpCarId: Int
          // Read as Long and narrowed to Int, mirroring the widening in bind; lapTimeMillis,
          // bestLapTimeMillis and lapNumber follow the same pattern.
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
          // Nullable columns are checked with isNull first, so a stored NULL comes back as null in
          // the entity.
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
          // A stored 1 becomes true and 0 becomes false; any other nonzero value is also true.
          _tmp = _stmt.getLong(_columnIndexOfIsTimeTrial).toInt()
          _tmpIsTimeTrial = _tmp != 0
          val _tmpSharedUuid: String?
          if (_stmt.isNull(_columnIndexOfSharedUuid)) {
            _tmpSharedUuid = null
          } else {
            _tmpSharedUuid = _stmt.getText(_columnIndexOfSharedUuid)
          }
          val _tmpPatchVersion: String?
          if (_stmt.isNull(_columnIndexOfPatchVersion)) {
            _tmpPatchVersion = null
          } else {
            _tmpPatchVersion = _stmt.getText(_columnIndexOfPatchVersion)
          }
          val _tmpYoutubeUrl: String?
          if (_stmt.isNull(_columnIndexOfYoutubeUrl)) {
            _tmpYoutubeUrl = null
          } else {
            _tmpYoutubeUrl = _stmt.getText(_columnIndexOfYoutubeUrl)
          }
          val _tmpVideoSyncOffsetMs: Long
          _tmpVideoSyncOffsetMs = _stmt.getLong(_columnIndexOfVideoSyncOffsetMs)
          val _tmpStintUuid: String?
          if (_stmt.isNull(_columnIndexOfStintUuid)) {
            _tmpStintUuid = null
          } else {
            _tmpStintUuid = _stmt.getText(_columnIndexOfStintUuid)
          }
          val _tmpTireType: String?
          if (_stmt.isNull(_columnIndexOfTireType)) {
            _tmpTireType = null
          } else {
            _tmpTireType = _stmt.getText(_columnIndexOfTireType)
          }
          val _tmpShareComment: String?
          if (_stmt.isNull(_columnIndexOfShareComment)) {
            _tmpShareComment = null
          } else {
            _tmpShareComment = _stmt.getText(_columnIndexOfShareComment)
          }
          // The constructor takes values positionally in the same 24-field order as bind.
          // Reordering SavedLapEntity's parameters would still compile while swapping same-typed
          // fields, such as the four pitstop floats.
          _item =
              SavedLapEntity(_tmpId,_tmpDate,_tmpCarId,_tmpCarName,_tmpTrackLengthMeters,_tmpTrackName,_tmpLapTimeMillis,_tmpBestLapTimeMillis,_tmpFilePath,_tmpFileSize,_tmpPitstopX,_tmpPitstopZ,_tmpPitstopVelocityX,_tmpPitstopVelocityZ,_tmpUploaderName,_tmpLapNumber,_tmpIsTimeTrial,_tmpSharedUuid,_tmpPatchVersion,_tmpYoutubeUrl,_tmpVideoSyncOffsetMs,_tmpStintUuid,_tmpTireType,_tmpShareComment)
          _result.add(_item)
        }
        // The list is the block's value, which performSuspending returns to the caller.
        _result
      } finally {
        // The finally block closes the statement whether the loop finishes or a read throws, so no
        // prepared statement is left open.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the laps whose trackName equals the argument exactly, with the smallest lapTimeMillis
   * first. No match gives an empty list.
   */
  public override suspend fun getLapsByTrack(trackName: String): List<SavedLapEntity> {
    val _sql: String = "SELECT * FROM saved_laps WHERE trackName = ? ORDER BY lapTimeMillis ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The index starts at 1 because SQLite placeholders are numbered from 1, unlike the
        // 0-based column indexes used when reading.
        var _argIndex: Int = 1
        // The single placeholder must be bound before step runs the query.
        _stmt.bindText(_argIndex, trackName)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCarId: Int = getColumnIndexOrThrow(_stmt, "carId")
        val _columnIndexOfCarName: Int = getColumnIndexOrThrow(_stmt, "carName")
        val _columnIndexOfTrackLengthMeters: Int = getColumnIndexOrThrow(_stmt, "trackLengthMeters")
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
        val _columnIndexOfPatchVersion: Int = getColumnIndexOrThrow(_stmt, "patchVersion")
        val _columnIndexOfYoutubeUrl: Int = getColumnIndexOrThrow(_stmt, "youtubeUrl")
        val _columnIndexOfVideoSyncOffsetMs: Int = getColumnIndexOrThrow(_stmt, "videoSyncOffsetMs")
        val _columnIndexOfStintUuid: Int = getColumnIndexOrThrow(_stmt, "stintUuid")
        val _columnIndexOfTireType: Int = getColumnIndexOrThrow(_stmt, "tireType")
        val _columnIndexOfShareComment: Int = getColumnIndexOrThrow(_stmt, "shareComment")
        val _result: MutableList<SavedLapEntity> = mutableListOf()
        // Rows are decoded exactly as in getAllLaps; only the filter and the ordering differ.
        while (_stmt.step()) {
          val _item: SavedLapEntity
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
          // Because of the ORDER BY, a lap of 91500 ms appears before one of 92030 ms, so the
          // first entity has the fastest lap time.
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
          val _tmpPatchVersion: String?
          if (_stmt.isNull(_columnIndexOfPatchVersion)) {
            _tmpPatchVersion = null
          } else {
            _tmpPatchVersion = _stmt.getText(_columnIndexOfPatchVersion)
          }
          val _tmpYoutubeUrl: String?
          if (_stmt.isNull(_columnIndexOfYoutubeUrl)) {
            _tmpYoutubeUrl = null
          } else {
            _tmpYoutubeUrl = _stmt.getText(_columnIndexOfYoutubeUrl)
          }
          val _tmpVideoSyncOffsetMs: Long
          _tmpVideoSyncOffsetMs = _stmt.getLong(_columnIndexOfVideoSyncOffsetMs)
          val _tmpStintUuid: String?
          if (_stmt.isNull(_columnIndexOfStintUuid)) {
            _tmpStintUuid = null
          } else {
            _tmpStintUuid = _stmt.getText(_columnIndexOfStintUuid)
          }
          val _tmpTireType: String?
          if (_stmt.isNull(_columnIndexOfTireType)) {
            _tmpTireType = null
          } else {
            _tmpTireType = _stmt.getText(_columnIndexOfTireType)
          }
          val _tmpShareComment: String?
          if (_stmt.isNull(_columnIndexOfShareComment)) {
            _tmpShareComment = null
          } else {
            _tmpShareComment = _stmt.getText(_columnIndexOfShareComment)
          }
          _item =
              SavedLapEntity(_tmpId,_tmpDate,_tmpCarId,_tmpCarName,_tmpTrackLengthMeters,_tmpTrackName,_tmpLapTimeMillis,_tmpBestLapTimeMillis,_tmpFilePath,_tmpFileSize,_tmpPitstopX,_tmpPitstopZ,_tmpPitstopVelocityX,_tmpPitstopVelocityZ,_tmpUploaderName,_tmpLapNumber,_tmpIsTimeTrial,_tmpSharedUuid,_tmpPatchVersion,_tmpYoutubeUrl,_tmpVideoSyncOffsetMs,_tmpStintUuid,_tmpTireType,_tmpShareComment)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each distinct trackName once. The SQL has no ORDER BY, so the order of the list is
   * whatever SQLite produces.
   */
  public override suspend fun getUniqueTracks(): List<String> {
    val _sql: String = "SELECT DISTINCT trackName FROM saved_laps"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so index 0 is trackName.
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
   * Finds a stored track whose length is strictly within tolerance of length. With length 5000 and
   * tolerance 50, a row at 4960 matches (difference 40), but one at 5050 does not (difference 50
   * is not less than 50). LIMIT 1 without ORDER BY returns one match when several qualify, with no
   * rule for which one.
   */
  public override suspend fun findTrackNameByLength(length: Float, tolerance: Float): String? {
    val _sql: String =
        "SELECT trackName FROM saved_laps WHERE ABS(trackLengthMeters - ?) < ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholder 1 is the length subtracted inside ABS, and placeholder 2 is the bound it is
        // compared against.
        _stmt.bindDouble(_argIndex, length.toDouble())
        _argIndex = 2
        _stmt.bindDouble(_argIndex, tolerance.toDouble())
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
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
   * Finds a track from where and in which direction a lap started. A row matches when its start
   * point is within coordTolerance of (x, z) on each axis and its length is within 6% of
   * trackLengthMeters. Its stored start velocity must also point the same general way as (velX,
   * velZ). Returns one matching trackName, or null.
   */
  public override suspend fun findTrackNameByStartLine(
    x: Float,
    z: Float,
    coordTolerance: Float,
    velX: Float,
    velZ: Float,
    trackLengthMeters: Float,
  ): String? {
    // Each axis is tested on its own, so the match area is a square of side 2 * coordTolerance.
    // The length test is skipped when trackLengthMeters is 0 or less; with 5000, the stored length
    // must differ by less than 300. The velocity test is a dot product that must be positive:
    // stored (10, 0) against given (-3, 4) gives -30 and fails, and a zero vector on either side
    // gives 0 and fails.
    val _sql: String = """
        |
        |        SELECT trackName FROM saved_laps 
        |        WHERE ABS(startX - ?) < ? 
        |          AND ABS(startZ - ?) < ?
        |          AND (? <= 0 OR ABS(trackLengthMeters - ?) < (? * 0.06))
        |          AND (startVelocityX * ? + startVelocityZ * ?) > 0 
        |        LIMIT 1
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding follows the placeholders from top to bottom: x and coordTolerance, then z and
        // coordTolerance, then trackLengthMeters three times (the <= 0 switch, the subtraction and
        // the 6% base), then velX and velZ for the dot product.
        _stmt.bindDouble(_argIndex, x.toDouble())
        _argIndex = 2
        _stmt.bindDouble(_argIndex, coordTolerance.toDouble())
        _argIndex = 3
        _stmt.bindDouble(_argIndex, z.toDouble())
        _argIndex = 4
        _stmt.bindDouble(_argIndex, coordTolerance.toDouble())
        _argIndex = 5
        _stmt.bindDouble(_argIndex, trackLengthMeters.toDouble())
        _argIndex = 6
        _stmt.bindDouble(_argIndex, trackLengthMeters.toDouble())
        _argIndex = 7
        _stmt.bindDouble(_argIndex, trackLengthMeters.toDouble())
        _argIndex = 8
        _stmt.bindDouble(_argIndex, velX.toDouble())
        _argIndex = 9
        _stmt.bindDouble(_argIndex, velZ.toDouble())
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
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
   * Looks up one lap by its id, returning null when no row has it.
   */
  public override suspend fun getLapById(id: Long): SavedLapEntity? {
    val _sql: String = "SELECT * FROM saved_laps WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a 64-bit integer and compared with the id column.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCarId: Int = getColumnIndexOrThrow(_stmt, "carId")
        val _columnIndexOfCarName: Int = getColumnIndexOrThrow(_stmt, "carName")
        val _columnIndexOfTrackLengthMeters: Int = getColumnIndexOrThrow(_stmt, "trackLengthMeters")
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
        val _columnIndexOfPatchVersion: Int = getColumnIndexOrThrow(_stmt, "patchVersion")
        val _columnIndexOfYoutubeUrl: Int = getColumnIndexOrThrow(_stmt, "youtubeUrl")
        val _columnIndexOfVideoSyncOffsetMs: Int = getColumnIndexOrThrow(_stmt, "videoSyncOffsetMs")
        val _columnIndexOfStintUuid: Int = getColumnIndexOrThrow(_stmt, "stintUuid")
        val _columnIndexOfTireType: Int = getColumnIndexOrThrow(_stmt, "tireType")
        val _columnIndexOfShareComment: Int = getColumnIndexOrThrow(_stmt, "shareComment")
        // step is called once instead of in a loop; false means no row has this id.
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
          val _tmpPatchVersion: String?
          if (_stmt.isNull(_columnIndexOfPatchVersion)) {
            _tmpPatchVersion = null
          } else {
            _tmpPatchVersion = _stmt.getText(_columnIndexOfPatchVersion)
          }
          val _tmpYoutubeUrl: String?
          if (_stmt.isNull(_columnIndexOfYoutubeUrl)) {
            _tmpYoutubeUrl = null
          } else {
            _tmpYoutubeUrl = _stmt.getText(_columnIndexOfYoutubeUrl)
          }
          val _tmpVideoSyncOffsetMs: Long
          _tmpVideoSyncOffsetMs = _stmt.getLong(_columnIndexOfVideoSyncOffsetMs)
          val _tmpStintUuid: String?
          if (_stmt.isNull(_columnIndexOfStintUuid)) {
            _tmpStintUuid = null
          } else {
            _tmpStintUuid = _stmt.getText(_columnIndexOfStintUuid)
          }
          val _tmpTireType: String?
          if (_stmt.isNull(_columnIndexOfTireType)) {
            _tmpTireType = null
          } else {
            _tmpTireType = _stmt.getText(_columnIndexOfTireType)
          }
          val _tmpShareComment: String?
          if (_stmt.isNull(_columnIndexOfShareComment)) {
            _tmpShareComment = null
          } else {
            _tmpShareComment = _stmt.getText(_columnIndexOfShareComment)
          }
          // Built with the same positional field order as the list queries use.
          _result =
              SavedLapEntity(_tmpId,_tmpDate,_tmpCarId,_tmpCarName,_tmpTrackLengthMeters,_tmpTrackName,_tmpLapTimeMillis,_tmpBestLapTimeMillis,_tmpFilePath,_tmpFileSize,_tmpPitstopX,_tmpPitstopZ,_tmpPitstopVelocityX,_tmpPitstopVelocityZ,_tmpUploaderName,_tmpLapNumber,_tmpIsTimeTrial,_tmpSharedUuid,_tmpPatchVersion,_tmpYoutubeUrl,_tmpVideoSyncOffsetMs,_tmpStintUuid,_tmpTireType,_tmpShareComment)
        } else {
          // The column lookups above run before step, so a result missing a column throws even
          // when the id is absent.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the laps whose patchVersion equals the argument, with the largest date first. Rows
   * with a NULL patchVersion never match, because comparing NULL with = is never true in SQL.
   */
  public override suspend fun getLapsByPatch(patchVersion: String): List<SavedLapEntity> {
    val _sql: String = "SELECT * FROM saved_laps WHERE patchVersion = ? ORDER BY date DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, patchVersion)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCarId: Int = getColumnIndexOrThrow(_stmt, "carId")
        val _columnIndexOfCarName: Int = getColumnIndexOrThrow(_stmt, "carName")
        val _columnIndexOfTrackLengthMeters: Int = getColumnIndexOrThrow(_stmt, "trackLengthMeters")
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
        val _columnIndexOfPatchVersion: Int = getColumnIndexOrThrow(_stmt, "patchVersion")
        val _columnIndexOfYoutubeUrl: Int = getColumnIndexOrThrow(_stmt, "youtubeUrl")
        val _columnIndexOfVideoSyncOffsetMs: Int = getColumnIndexOrThrow(_stmt, "videoSyncOffsetMs")
        val _columnIndexOfStintUuid: Int = getColumnIndexOrThrow(_stmt, "stintUuid")
        val _columnIndexOfTireType: Int = getColumnIndexOrThrow(_stmt, "tireType")
        val _columnIndexOfShareComment: Int = getColumnIndexOrThrow(_stmt, "shareComment")
        val _result: MutableList<SavedLapEntity> = mutableListOf()
        // Uses the same decoding loop as the other list queries.
        while (_stmt.step()) {
          val _item: SavedLapEntity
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
          val _tmpPatchVersion: String?
          if (_stmt.isNull(_columnIndexOfPatchVersion)) {
            _tmpPatchVersion = null
          } else {
            _tmpPatchVersion = _stmt.getText(_columnIndexOfPatchVersion)
          }
          val _tmpYoutubeUrl: String?
          if (_stmt.isNull(_columnIndexOfYoutubeUrl)) {
            _tmpYoutubeUrl = null
          } else {
            _tmpYoutubeUrl = _stmt.getText(_columnIndexOfYoutubeUrl)
          }
          val _tmpVideoSyncOffsetMs: Long
          _tmpVideoSyncOffsetMs = _stmt.getLong(_columnIndexOfVideoSyncOffsetMs)
          val _tmpStintUuid: String?
          if (_stmt.isNull(_columnIndexOfStintUuid)) {
            _tmpStintUuid = null
          } else {
            _tmpStintUuid = _stmt.getText(_columnIndexOfStintUuid)
          }
          val _tmpTireType: String?
          if (_stmt.isNull(_columnIndexOfTireType)) {
            _tmpTireType = null
          } else {
            _tmpTireType = _stmt.getText(_columnIndexOfTireType)
          }
          val _tmpShareComment: String?
          if (_stmt.isNull(_columnIndexOfShareComment)) {
            _tmpShareComment = null
          } else {
            _tmpShareComment = _stmt.getText(_columnIndexOfShareComment)
          }
          _item =
              SavedLapEntity(_tmpId,_tmpDate,_tmpCarId,_tmpCarName,_tmpTrackLengthMeters,_tmpTrackName,_tmpLapTimeMillis,_tmpBestLapTimeMillis,_tmpFilePath,_tmpFileSize,_tmpPitstopX,_tmpPitstopZ,_tmpPitstopVelocityX,_tmpPitstopVelocityZ,_tmpUploaderName,_tmpLapNumber,_tmpIsTimeTrial,_tmpSharedUuid,_tmpPatchVersion,_tmpYoutubeUrl,_tmpVideoSyncOffsetMs,_tmpStintUuid,_tmpTireType,_tmpShareComment)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the laps tagged with this stintUuid, earliest date first, which is the reverse of
   * getAllLaps. Laps with a NULL stintUuid are never returned.
   */
  public override suspend fun getLapsByStintUuid(stintUuid: String): List<SavedLapEntity> {
    val _sql: String = "SELECT * FROM saved_laps WHERE stintUuid = ? ORDER BY date ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stintUuid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCarId: Int = getColumnIndexOrThrow(_stmt, "carId")
        val _columnIndexOfCarName: Int = getColumnIndexOrThrow(_stmt, "carName")
        val _columnIndexOfTrackLengthMeters: Int = getColumnIndexOrThrow(_stmt, "trackLengthMeters")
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
        val _columnIndexOfPatchVersion: Int = getColumnIndexOrThrow(_stmt, "patchVersion")
        val _columnIndexOfYoutubeUrl: Int = getColumnIndexOrThrow(_stmt, "youtubeUrl")
        val _columnIndexOfVideoSyncOffsetMs: Int = getColumnIndexOrThrow(_stmt, "videoSyncOffsetMs")
        val _columnIndexOfStintUuid: Int = getColumnIndexOrThrow(_stmt, "stintUuid")
        val _columnIndexOfTireType: Int = getColumnIndexOrThrow(_stmt, "tireType")
        val _columnIndexOfShareComment: Int = getColumnIndexOrThrow(_stmt, "shareComment")
        val _result: MutableList<SavedLapEntity> = mutableListOf()
        // Rows are decoded the same way as in getAllLaps.
        while (_stmt.step()) {
          val _item: SavedLapEntity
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
          val _tmpPatchVersion: String?
          if (_stmt.isNull(_columnIndexOfPatchVersion)) {
            _tmpPatchVersion = null
          } else {
            _tmpPatchVersion = _stmt.getText(_columnIndexOfPatchVersion)
          }
          val _tmpYoutubeUrl: String?
          if (_stmt.isNull(_columnIndexOfYoutubeUrl)) {
            _tmpYoutubeUrl = null
          } else {
            _tmpYoutubeUrl = _stmt.getText(_columnIndexOfYoutubeUrl)
          }
          val _tmpVideoSyncOffsetMs: Long
          _tmpVideoSyncOffsetMs = _stmt.getLong(_columnIndexOfVideoSyncOffsetMs)
          val _tmpStintUuid: String?
          if (_stmt.isNull(_columnIndexOfStintUuid)) {
            _tmpStintUuid = null
          } else {
            _tmpStintUuid = _stmt.getText(_columnIndexOfStintUuid)
          }
          val _tmpTireType: String?
          if (_stmt.isNull(_columnIndexOfTireType)) {
            _tmpTireType = null
          } else {
            _tmpTireType = _stmt.getText(_columnIndexOfTireType)
          }
          val _tmpShareComment: String?
          if (_stmt.isNull(_columnIndexOfShareComment)) {
            _tmpShareComment = null
          } else {
            _tmpShareComment = _stmt.getText(_columnIndexOfShareComment)
          }
          _item =
              SavedLapEntity(_tmpId,_tmpDate,_tmpCarId,_tmpCarName,_tmpTrackLengthMeters,_tmpTrackName,_tmpLapTimeMillis,_tmpBestLapTimeMillis,_tmpFilePath,_tmpFileSize,_tmpPitstopX,_tmpPitstopZ,_tmpPitstopVelocityX,_tmpPitstopVelocityZ,_tmpUploaderName,_tmpLapNumber,_tmpIsTimeTrial,_tmpSharedUuid,_tmpPatchVersion,_tmpYoutubeUrl,_tmpVideoSyncOffsetMs,_tmpStintUuid,_tmpTireType,_tmpShareComment)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears sharedUuid on one lap; passing null stores SQL NULL. An id with no row changes
   * nothing, and the method reports nothing about how many rows changed.
   */
  public override suspend fun updateSharedUuid(id: Long, sharedUuid: String?): Unit {
    val _sql: String = "UPDATE saved_laps SET sharedUuid = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Nullable arguments need bindNull explicitly; bindText is only called with a non-null
        // String.
        if (sharedUuid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, sharedUuid)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // A single step runs the UPDATE; an UPDATE returns no rows, so the Boolean result is not
        // used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes youtubeUrl and videoSyncOffsetMs in one statement, so both change in the same write. A
   * null URL clears the link, while the offset is still stored as given.
   */
  public override suspend fun updateVideoSync(
    id: Long,
    youtubeUrl: String?,
    videoSyncOffsetMs: Long,
  ): Unit {
    val _sql: String =
        "UPDATE saved_laps SET youtubeUrl = ?, videoSyncOffsetMs = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (youtubeUrl == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, youtubeUrl)
        }
        _argIndex = 2
        // Placeholder 2 is the offset and 3 is the id, following SET and then WHERE in the SQL.
        _stmt.bindLong(_argIndex, videoSyncOffsetMs)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Renames the track on every lap that has exactly oldName, which also merges those laps with any
   * already named newName. Later getLapsByTrack and getUniqueTracks calls see only the new name.
   */
  public override suspend fun updateTrackName(oldName: String, newName: String): Unit {
    val _sql: String = "UPDATE saved_laps SET trackName = ? WHERE trackName = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // newName fills the SET placeholder and oldName the WHERE placeholder; swapping them would
        // rename in the opposite direction.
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
   * Removes the row with this id; an unknown id deletes nothing. Only the database row is
   * affected, and nothing here touches the file at filePath.
   */
  public override suspend fun deleteLapById(id: Long): Unit {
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

  /**
   * Assigns one lap to a stint, or detaches it when stintUuid is null.
   */
  public override suspend fun updateLapStintUuid(id: Long, stintUuid: String?): Unit {
    val _sql: String = "UPDATE saved_laps SET stintUuid = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (stintUuid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, stintUuid)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Assigns many laps to one stint in a single UPDATE. The SQL is built on each call because the
   * IN list needs one placeholder per id. For example, ids [4, 7, 9] give WHERE id IN (?,?,?),
   * with stintUuid at placeholder 1 and the ids at 2, 3 and 4. A repeated id matches the same row
   * again.
   */
  public override suspend fun updateLapsStintUuid(ids: List<Long>, stintUuid: String?): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE saved_laps SET stintUuid = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = ids.size
    // Appends _inputSize comma-separated question marks, which the loop below must fill one for
    // one.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (stintUuid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, stintUuid)
        }
        // Ids start at placeholder 2 because placeholder 1 holds stintUuid. The index rises once
        // per id, so the last id lands at ids.size + 1.
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // One step updates all listed rows at once.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Detaches every lap from the given stint by setting stintUuid to NULL, after which
   * getLapsByStintUuid for that value returns an empty list. Laps in other stints are not changed.
   */
  public override suspend fun clearLapsStintUuid(stintUuid: String): Unit {
    val _sql: String = "UPDATE saved_laps SET stintUuid = NULL WHERE stintUuid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stintUuid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates tireType and shareComment of one lap in the same statement; a null argument stores SQL
   * NULL and clears that field.
   */
  public override suspend fun updateShareMetadata(
    id: Long,
    tireType: String?,
    shareComment: String?,
  ): Unit {
    val _sql: String = "UPDATE saved_laps SET tireType = ?, shareComment = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (tireType == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, tireType)
        }
        _argIndex = 2
        // Each of the two fields is null-checked separately, so one can be cleared while the other
        // is set.
        if (shareComment == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, shareComment)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list, declaring that this DAO needs no type converters;
   * every field maps to a column through the bind and read calls shown.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
