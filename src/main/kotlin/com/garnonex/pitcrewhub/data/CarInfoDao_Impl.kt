/*
 * Implements CarInfoDao by preparing SQL directly on a RoomDatabase connection. Each method runs
 * through performSuspending: reads are flagged read-only with no transaction, and the insert is
 * writable inside a transaction. Each read prepares its statement, binds parameters and steps rows
 * into values or CarInfoEntity objects. It then closes the statement in finally, so the statement
 * is released even if binding or reading throws. Inserts go through one adapter built at
 * construction.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("unchecked_cast", "LocalVariableName", "REDUNDANT_PROJECTION", "RedundantVisibilityModifier")
public class CarInfoDao_Impl(
    __db: RoomDatabase,
) : CarInfoDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertCars call.
   */
  private val __insertAdapterOfCarInfoEntity: EntityInsertAdapter<CarInfoEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfCarInfoEntity = object : EntityInsertAdapter<CarInfoEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `car_info` (`id`,`name`,`makerName`,`countryName`,`countryCode`) VALUES (?,?,?,?,?)"

      // Indexes are 1-based and must follow the column order in createQuery. Here id is widened to
      // Long because integers bind as 64-bit values.
      protected override fun bind(statement: SQLiteStatement, entity: CarInfoEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.makerName)
        statement.bindText(4, entity.countryName)
        statement.bindText(5, entity.countryCode)
      }
    }
  }

  /**
   * The whole list is inserted in one transaction, and each car replaces any stored row with the
   * same id. An empty list writes nothing.
   */
  public override suspend fun insertCars(cars: List<CarInfoEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCarInfoEntity.insert(_connection, cars)
  }

  public override suspend fun getCarById(id: Int): CarInfoEntity? {
    val _sql: String = "SELECT * FROM car_info WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // Columns are found by name, so the mapping does not depend on the column order of SELECT
        // *; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMakerName: Int = getColumnIndexOrThrow(_stmt, "makerName")
        val _columnIndexOfCountryName: Int = getColumnIndexOrThrow(_stmt, "countryName")
        val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "countryCode")
        val _result: CarInfoEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // Read as a 64-bit integer and narrowed back to Int, matching the widening done in bind.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMakerName: String
          _tmpMakerName = _stmt.getText(_columnIndexOfMakerName)
          val _tmpCountryName: String
          _tmpCountryName = _stmt.getText(_columnIndexOfCountryName)
          val _tmpCountryCode: String
          _tmpCountryCode = _stmt.getText(_columnIndexOfCountryCode)
          _result = CarInfoEntity(_tmpId,_tmpName,_tmpMakerName,_tmpCountryName,_tmpCountryCode)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllCarNames(): List<String> {
    val _sql: String = "SELECT DISTINCT name FROM car_info ORDER BY name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        // Reads column 0 because the query selects only name. DISTINCT lists each name once,
        // sorted ascending, and an empty table gives an empty list.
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

  public override suspend fun getCarByName(name: String): CarInfoEntity? {
    val _sql: String = "SELECT * FROM car_info WHERE name = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMakerName: Int = getColumnIndexOrThrow(_stmt, "makerName")
        val _columnIndexOfCountryName: Int = getColumnIndexOrThrow(_stmt, "countryName")
        val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "countryCode")
        val _result: CarInfoEntity?
        if (_stmt.step()) {
          // Same column mapping as getCarById, built inline in constructor order: id, name,
          // makerName, countryName, countryCode.
          _result = CarInfoEntity(_stmt.getLong(_columnIndexOfId).toInt(), _stmt.getText(_columnIndexOfName), _stmt.getText(_columnIndexOfMakerName), _stmt.getText(_columnIndexOfCountryName), _stmt.getText(_columnIndexOfCountryCode))
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCarCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM car_info"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns exactly one row even on an empty table, so the else branch is a
        // fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns no converter classes, since every CarInfoEntity column is an Int or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
