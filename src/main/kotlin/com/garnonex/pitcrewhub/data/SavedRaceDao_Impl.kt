/*
 * Stores and reads race records in the saved_races table through Room's SQLite driver API. An
 * insert adapter turns a SavedRaceEntity into an INSERT OR REPLACE statement. The two queries map
 * each result row back into a SavedRaceEntity column by column, and the update and delete run
 * statements keyed by id. Each method does its work inside performSuspending on the shared
 * database: writes are flagged not read-only and run in a transaction, reads are read-only. Every
 * prepared statement is closed in a finally block, even when the work throws.
 */
package com.garnonex.pitcrewhub.data

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
@StabilityInferred(parameters = 0)
class SavedRaceDao_Impl(
  private val __db: RoomDatabase,
) : SavedRaceDao {
  /**
   * Binds one entity per call. Parameter positions must follow the column list in createQuery.
   */
  private val __insertAdapterOfSavedRaceEntity: EntityInsertAdapter<SavedRaceEntity> = object :
      EntityInsertAdapter<SavedRaceEntity>() {
    // nullif(?, 0) turns an id of 0 into NULL. For an integer primary key, SQLite then picks a
    // fresh key instead of storing row 0. Any other id is kept, and OR REPLACE overwrites an
    // existing row with that id.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `saved_races` (`id`,`name`,`trackName`,`carName`,`raceDate`,`finishPosition`,`totalLaps`,`notes`,`videoUrl`,`qualiVideoUrl`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SavedRaceEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.trackName)
      statement.bindText(4, entity.carName)
      statement.bindLong(5, entity.raceDate)
      // Nullable fields bind an explicit NULL rather than skipping the slot, so the column is
      // cleared on replace.
      val _tmpFinishPosition: Int? = entity.finishPosition
      if (_tmpFinishPosition == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpFinishPosition.toLong())
      }
      statement.bindLong(7, entity.totalLaps.toLong())
      val _tmpNotes: String? = entity.notes
      if (_tmpNotes == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpNotes)
      }
      val _tmpVideoUrl: String? = entity.videoUrl
      if (_tmpVideoUrl == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpVideoUrl)
      }
      val _tmpQualiVideoUrl: String? = entity.qualiVideoUrl
      if (_tmpQualiVideoUrl == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpQualiVideoUrl)
      }
      statement.bindLong(11, entity.createdAt)
    }
  }

  /**
   * Returns the rowid the adapter reports for the inserted row. With a 0 id, this is the key
   * SQLite just assigned, which callers can use with getRaceById.
   */
  public override suspend fun insertRace(race: SavedRaceEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfSavedRaceEntity.insertAndReturnId(_connection, race)
    _result
  }

  public override suspend fun getAllRaces(): List<SavedRaceEntity> {
    // Newest race date first. createdAt breaks ties, so two races on the same date list the
    // later-saved one first.
    val _sql: String = "SELECT * FROM saved_races ORDER BY raceDate DESC, createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved once, before the loop. getColumnIndexOrThrow fails fast if the
        // table lacks a column the entity expects.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
        val _columnIndexOfCarName: Int = getColumnIndexOrThrow(_stmt, "carName")
        val _columnIndexOfRaceDate: Int = getColumnIndexOrThrow(_stmt, "raceDate")
        val _columnIndexOfFinishPosition: Int = getColumnIndexOrThrow(_stmt, "finishPosition")
        val _columnIndexOfTotalLaps: Int = getColumnIndexOrThrow(_stmt, "totalLaps")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
        val _columnIndexOfQualiVideoUrl: Int = getColumnIndexOrThrow(_stmt, "qualiVideoUrl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<SavedRaceEntity> = mutableListOf()
        // Each step() advances to the next row and returns false after the last one. An empty
        // table yields an empty list, not null.
        while (_stmt.step()) {
          val _item: SavedRaceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpTrackName: String
          _tmpTrackName = _stmt.getText(_columnIndexOfTrackName)
          val _tmpCarName: String
          _tmpCarName = _stmt.getText(_columnIndexOfCarName)
          val _tmpRaceDate: Long
          _tmpRaceDate = _stmt.getLong(_columnIndexOfRaceDate)
          val _tmpFinishPosition: Int?
          if (_stmt.isNull(_columnIndexOfFinishPosition)) {
            _tmpFinishPosition = null
          } else {
            // SQLite integers come back as Long and are narrowed to the entity's Int field.
            _tmpFinishPosition = _stmt.getLong(_columnIndexOfFinishPosition).toInt()
          }
          val _tmpTotalLaps: Int
          _tmpTotalLaps = _stmt.getLong(_columnIndexOfTotalLaps).toInt()
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpVideoUrl: String?
          if (_stmt.isNull(_columnIndexOfVideoUrl)) {
            _tmpVideoUrl = null
          } else {
            _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
          }
          val _tmpQualiVideoUrl: String?
          if (_stmt.isNull(_columnIndexOfQualiVideoUrl)) {
            _tmpQualiVideoUrl = null
          } else {
            _tmpQualiVideoUrl = _stmt.getText(_columnIndexOfQualiVideoUrl)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              SavedRaceEntity(_tmpId,_tmpName,_tmpTrackName,_tmpCarName,_tmpRaceDate,_tmpFinishPosition,_tmpTotalLaps,_tmpNotes,_tmpVideoUrl,_tmpQualiVideoUrl,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs on both normal return and exception, so the statement never outlives the connection
        // block.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row with this primary key, or null when none exists.
   */
  public override suspend fun getRaceById(id: Long): SavedRaceEntity? {
    val _sql: String = "SELECT * FROM saved_races WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is the id in the WHERE clause.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
        val _columnIndexOfCarName: Int = getColumnIndexOrThrow(_stmt, "carName")
        val _columnIndexOfRaceDate: Int = getColumnIndexOrThrow(_stmt, "raceDate")
        val _columnIndexOfFinishPosition: Int = getColumnIndexOrThrow(_stmt, "finishPosition")
        val _columnIndexOfTotalLaps: Int = getColumnIndexOrThrow(_stmt, "totalLaps")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
        val _columnIndexOfQualiVideoUrl: Int = getColumnIndexOrThrow(_stmt, "qualiVideoUrl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: SavedRaceEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpTrackName: String
          _tmpTrackName = _stmt.getText(_columnIndexOfTrackName)
          val _tmpCarName: String
          _tmpCarName = _stmt.getText(_columnIndexOfCarName)
          val _tmpRaceDate: Long
          _tmpRaceDate = _stmt.getLong(_columnIndexOfRaceDate)
          val _tmpFinishPosition: Int?
          if (_stmt.isNull(_columnIndexOfFinishPosition)) {
            _tmpFinishPosition = null
          } else {
            _tmpFinishPosition = _stmt.getLong(_columnIndexOfFinishPosition).toInt()
          }
          val _tmpTotalLaps: Int
          _tmpTotalLaps = _stmt.getLong(_columnIndexOfTotalLaps).toInt()
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpVideoUrl: String?
          if (_stmt.isNull(_columnIndexOfVideoUrl)) {
            _tmpVideoUrl = null
          } else {
            _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
          }
          val _tmpQualiVideoUrl: String?
          if (_stmt.isNull(_columnIndexOfQualiVideoUrl)) {
            _tmpQualiVideoUrl = null
          } else {
            _tmpQualiVideoUrl = _stmt.getText(_columnIndexOfQualiVideoUrl)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              SavedRaceEntity(_tmpId,_tmpName,_tmpTrackName,_tmpCarName,_tmpRaceDate,_tmpFinishPosition,_tmpTotalLaps,_tmpNotes,_tmpVideoUrl,_tmpQualiVideoUrl,_tmpCreatedAt)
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
   * Rewrites only name, notes, finishPosition and the two video URLs. trackName, carName,
   * raceDate, totalLaps and createdAt keep their stored values. A null argument writes NULL rather
   * than leaving the old value, so passing notes = null erases existing notes.
   */
  public override suspend fun updateRaceInfo(
    id: Long,
    name: String,
    notes: String?,
    finishPosition: Int?,
    videoUrl: String?,
    qualiVideoUrl: String?,
  ) {
    val _sql: String = "UPDATE saved_races SET name = ?, notes = ?, finishPosition = ?, videoUrl = ?, qualiVideoUrl = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // _argIndex follows the placeholder order in _sql. The id goes last, at 6, because it
        // belongs to the WHERE clause.
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        if (notes == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, notes)
        }
        _argIndex = 3
        if (finishPosition == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, finishPosition.toLong())
        }
        _argIndex = 4
        if (videoUrl == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, videoUrl)
        }
        _argIndex = 5
        if (qualiVideoUrl == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, qualiVideoUrl)
        }
        _argIndex = 6
        _stmt.bindLong(_argIndex, id)
        // A single step executes the UPDATE. An id that matches no row changes nothing and raises
        // no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id. A missing id is a silent no-op.
   */
  public override suspend fun deleteRace(id: Long) {
    val _sql: String = "DELETE FROM saved_races WHERE id = ?"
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
   * Empty because every entity field maps directly to a SQLite integer or text column, so no type
   * converters are needed.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
