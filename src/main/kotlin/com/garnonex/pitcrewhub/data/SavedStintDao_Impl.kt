/*
 * Stores, reads, updates and deletes SavedStintEntity rows in the saved_stints table of a Room
 * database by preparing SQL, binding parameters by 1-based position and mapping result rows back
 * into entities. Every method hands its work to performSuspending with the shared database; reads
 * pass read-only true and no transaction, while writes pass read-only false and ask for a
 * transaction. Inserts go through one adapter built in init, while every other method prepares its
 * own statement and closes it in a finally block. Row readers build SavedStintEntity positionally,
 * so they depend on its constructor's parameter order.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class SavedStintDao_Impl(
  __db: RoomDatabase,
) : SavedStintDao {
  /**
   * Database handed to every performSuspending call, which supplies the connection each method
   * runs on.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertOrUpdateStint call.
   */
  private val __insertAdapterOfSavedStintEntity: EntityInsertAdapter<SavedStintEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSavedStintEntity = object : EntityInsertAdapter<SavedStintEntity>() {
      // OR REPLACE means a row that clashes on a unique or primary key is deleted and the new one
      // inserted, instead of the insert failing; placeholders 1 to 8 follow this column list,
      // which bind must mirror.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `saved_stints` (`id`,`tireType`,`comment`,`raceId`,`stintRole`,`customName`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

      // id, createdAt and updatedAt are bound directly; each of the five nullable fields binds SQL
      // NULL when the Kotlin value is null, so clearing a field in the entity clears the column.
      protected override fun bind(statement: SQLiteStatement, entity: SavedStintEntity) {
        statement.bindText(1, entity.id)
        val _tmpTireType: String? = entity.tireType
        if (_tmpTireType == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpTireType)
        }
        val _tmpComment: String? = entity.comment
        if (_tmpComment == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpComment)
        }
        // raceId is numeric, so it uses bindLong rather than bindText.
        val _tmpRaceId: Long? = entity.raceId
        if (_tmpRaceId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpRaceId)
        }
        val _tmpStintRole: String? = entity.stintRole
        if (_tmpStintRole == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpStintRole)
        }
        val _tmpCustomName: String? = entity.customName
        if (_tmpCustomName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCustomName)
        }
        // Timestamps are plain Long values in positions 7 and 8, matching the last two columns
        // listed in the insert.
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.updatedAt)
      }
    }
  }

  /**
   * Runs in a write transaction and returns the SQLite row id from insertAndReturnId, which is
   * separate from the text id column.
   */
  public override suspend fun insertOrUpdateStint(stint: SavedStintEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSavedStintEntity.insertAndReturnId(_connection, stint)
    _result
  }

  /**
   * LIMIT 1 caps the result at one row; the text id is bound to the single placeholder, and no
   * match yields null.
   */
  public override suspend fun getStintById(id: String): SavedStintEntity? {
    val _sql: String = "SELECT * FROM saved_stints WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Indexes are looked up by name once, before stepping; getColumnIndexOrThrow throws if the
        // result lacks a column, so a schema mismatch fails here rather than while reading a row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTireType: Int = getColumnIndexOrThrow(_stmt, "tireType")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfStintRole: Int = getColumnIndexOrThrow(_stmt, "stintRole")
        val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: SavedStintEntity?
        if (_stmt.step()) {
          // id is read without a null check because the entity field is non-null.
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          // Each nullable column is tested with isNull first, so a SQL NULL becomes Kotlin null
          // instead of being read as a value.
          val _tmpTireType: String?
          if (_stmt.isNull(_columnIndexOfTireType)) {
            _tmpTireType = null
          } else {
            _tmpTireType = _stmt.getText(_columnIndexOfTireType)
          }
          val _tmpComment: String?
          if (_stmt.isNull(_columnIndexOfComment)) {
            _tmpComment = null
          } else {
            _tmpComment = _stmt.getText(_columnIndexOfComment)
          }
          val _tmpRaceId: Long?
          if (_stmt.isNull(_columnIndexOfRaceId)) {
            _tmpRaceId = null
          } else {
            _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          }
          val _tmpStintRole: String?
          if (_stmt.isNull(_columnIndexOfStintRole)) {
            _tmpStintRole = null
          } else {
            _tmpStintRole = _stmt.getText(_columnIndexOfStintRole)
          }
          val _tmpCustomName: String?
          if (_stmt.isNull(_columnIndexOfCustomName)) {
            _tmpCustomName = null
          } else {
            _tmpCustomName = _stmt.getText(_columnIndexOfCustomName)
          }
          // createdAt and updatedAt are read as non-null Long without a null check.
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are passed positionally, so this order must track SavedStintEntity's
          // constructor.
          _result = SavedStintEntity(_tmpId,_tmpTireType,_tmpComment,_tmpRaceId,_tmpStintRole,_tmpCustomName,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          // Reached when step returns false, meaning no row had that id.
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * No ORDER BY, so row order is whatever SQLite returns; an empty table gives an empty list.
   */
  public override suspend fun getAllStints(): List<SavedStintEntity> {
    val _sql: String = "SELECT * FROM saved_stints"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTireType: Int = getColumnIndexOrThrow(_stmt, "tireType")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfStintRole: Int = getColumnIndexOrThrow(_stmt, "stintRole")
        val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SavedStintEntity> = mutableListOf()
        // step returns true once per row and false after the last, so each pass maps exactly one
        // row.
        while (_stmt.step()) {
          val _item: SavedStintEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTireType: String?
          if (_stmt.isNull(_columnIndexOfTireType)) {
            _tmpTireType = null
          } else {
            _tmpTireType = _stmt.getText(_columnIndexOfTireType)
          }
          val _tmpComment: String?
          if (_stmt.isNull(_columnIndexOfComment)) {
            _tmpComment = null
          } else {
            _tmpComment = _stmt.getText(_columnIndexOfComment)
          }
          val _tmpRaceId: Long?
          if (_stmt.isNull(_columnIndexOfRaceId)) {
            _tmpRaceId = null
          } else {
            _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          }
          val _tmpStintRole: String?
          if (_stmt.isNull(_columnIndexOfStintRole)) {
            _tmpStintRole = null
          } else {
            _tmpStintRole = _stmt.getText(_columnIndexOfStintRole)
          }
          val _tmpCustomName: String?
          if (_stmt.isNull(_columnIndexOfCustomName)) {
            _tmpCustomName = null
          } else {
            _tmpCustomName = _stmt.getText(_columnIndexOfCustomName)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = SavedStintEntity(_tmpId,_tmpTireType,_tmpComment,_tmpRaceId,_tmpStintRole,_tmpCustomName,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses equality on the bound Long, so rows whose raceId is NULL never match, since NULL = ? is
   * not true in SQL.
   */
  public override suspend fun getStintsByRaceId(raceId: Long): List<SavedStintEntity> {
    val _sql: String = "SELECT * FROM saved_stints WHERE raceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, raceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTireType: Int = getColumnIndexOrThrow(_stmt, "tireType")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfRaceId: Int = getColumnIndexOrThrow(_stmt, "raceId")
        val _columnIndexOfStintRole: Int = getColumnIndexOrThrow(_stmt, "stintRole")
        val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SavedStintEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SavedStintEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTireType: String?
          if (_stmt.isNull(_columnIndexOfTireType)) {
            _tmpTireType = null
          } else {
            _tmpTireType = _stmt.getText(_columnIndexOfTireType)
          }
          val _tmpComment: String?
          if (_stmt.isNull(_columnIndexOfComment)) {
            _tmpComment = null
          } else {
            _tmpComment = _stmt.getText(_columnIndexOfComment)
          }
          val _tmpRaceId: Long?
          if (_stmt.isNull(_columnIndexOfRaceId)) {
            _tmpRaceId = null
          } else {
            _tmpRaceId = _stmt.getLong(_columnIndexOfRaceId)
          }
          val _tmpStintRole: String?
          if (_stmt.isNull(_columnIndexOfStintRole)) {
            _tmpStintRole = null
          } else {
            _tmpStintRole = _stmt.getText(_columnIndexOfStintRole)
          }
          val _tmpCustomName: String?
          if (_stmt.isNull(_columnIndexOfCustomName)) {
            _tmpCustomName = null
          } else {
            _tmpCustomName = _stmt.getText(_columnIndexOfCustomName)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = SavedStintEntity(_tmpId,_tmpTireType,_tmpComment,_tmpRaceId,_tmpStintRole,_tmpCustomName,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction; an id with no row deletes nothing, raises no error and returns no
   * count.
   */
  public override suspend fun deleteStint(id: String): Unit {
    val _sql: String = "DELETE FROM saved_stints WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step executes the DELETE; it yields no rows, so its return value is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only tireType and updatedAt for one id; a null tireType clears the column, and an
   * unknown id updates nothing.
   */
  public override suspend fun updateTireType(
    id: String,
    tireType: String?,
    updatedAt: Long,
  ): Unit {
    val _sql: String = "UPDATE saved_stints SET tireType = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (tireType == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, tireType)
        }
        // Indexes follow placeholder order in the SQL: tireType 1, updatedAt 2, id 3.
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same pattern as updateTireType but for comment; a null comment sets the column to NULL while
   * updatedAt is still stamped.
   */
  public override suspend fun updateComment(
    id: String,
    comment: String?,
    updatedAt: Long,
  ): Unit {
    val _sql: String = "UPDATE saved_stints SET comment = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholder order here is comment 1, updatedAt 2, id 3.
        var _argIndex: Int = 1
        if (comment == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, comment)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets raceId and stintRole together in one statement, so passing null for both detaches the
   * stint from any race.
   */
  public override suspend fun updateRaceAssignment(
    id: String,
    raceId: Long?,
    stintRole: String?,
    updatedAt: Long,
  ): Unit {
    val _sql: String = "UPDATE saved_stints SET raceId = ?, stintRole = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // raceId takes placeholder 1 and may be NULL, which removes the link.
        var _argIndex: Int = 1
        if (raceId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, raceId)
        }
        _argIndex = 2
        if (stintRole == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, stintRole)
        }
        // updatedAt and id fill placeholders 3 and 4, after the two assignment values.
        _argIndex = 3
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears raceId and stintRole on every row linked to the given race and stamps them all with the
   * same updatedAt; a race with no stints changes nothing.
   */
  public override suspend fun unlinkStintsFromRace(raceId: Long, updatedAt: Long): Unit {
    val _sql: String = "UPDATE saved_stints SET raceId = NULL, stintRole = NULL, updatedAt = ? WHERE raceId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // updatedAt binds first because its SET placeholder comes before the WHERE placeholder for
        // raceId.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, raceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list, since every column here is read and bound directly as text or integer
     * without a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
