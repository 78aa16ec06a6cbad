/*
 * Stores and queries saved laps in the saved_laps table on top of a RoomDatabase, implementing
 * SavedLapDao. New laps go through one insert adapter, while updates and deletes prepare their own
 * UPDATE or DELETE statements and run in a writable transaction. Each read prepares its SELECT and
 * binds any arguments in placeholder order, then steps through the rows and maps each one back
 * into a SavedLapEntity or a track name. Every method runs inside performSuspending, so callers
 * suspend instead of blocking, and each statement prepared here is closed in a finally block. The
 * only state is the database handle and the insert adapter, both set once at construction.
 */
package com.garnonex.pitcrewhub.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Silences warnings about unchecked casts, the double-underscore local names and redundant
 * projections; the annotation changes nothing at run time.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName",
    "REDUNDANT_PROJECTION")
/**
 * Construction only stores the database and builds the insert adapter, so no SQL runs until one of
 * the methods below is called.
 */
public class SavedLapDao_Impl(
    __db: RoomDatabase,
) : SavedLapDao {
    /**
     * The database that every method hands to performSuspending, which supplies the connection
     * used for that one call.
     */
    private val __db: RoomDatabase

    /**
     * Holds the INSERT text and the binding of all 21 entity fields; insertLap is the only method
     * here that uses it.
     */
    private val __insertAdapterOfSavedLapEntity: EntityInsertAdapter<SavedLapEntity>
    /**
     * The constructor parameter has the same name as the field, which is why both assignments go
     * through this.
     */
    init {
        this.__db = __db
        this.__insertAdapterOfSavedLapEntity = object : EntityInsertAdapter<SavedLapEntity>() {
            // The column list and placeholders must match bind below one to one, so placeholder N
            // receives the Nth column. nullif(?, 0) turns an id of 0 into NULL, so an entity built
            // with id 0 is not stored under the literal key 0. OR REPLACE means that a row
            // clashing with a uniqueness constraint, such as an existing equal id, is deleted and
            // the new row is inserted in its place.
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `saved_laps` (`id`,`date`,`carId`,`carName`,`trackLengthMeters`,`trackName`,`lapTimeMillis`,`bestLapTimeMillis`,`filePath`,`fileSize`,`startX`,`startZ`,`startVelocityX`,`startVelocityZ`,`uploaderName`,`lapNumber`,`isTimeTrial`,`sharedUuid`,`patchVersion`,`youtubeUrl`,`videoSyncOffsetMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Binds fields in the exact order of the column list above. Adding a field means
            // adding a column name, a placeholder and a bind call at the same position.
            protected override fun bind(statement: SQLiteStatement, entity: SavedLapEntity) {
                // Position 1 feeds nullif, so an id of 0 becomes NULL in the statement rather than
                // the number 0; any other id is bound as given.
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.date)
                // Int fields are widened to Long for binding, and the reads narrow them back with
                // toInt.
                statement.bindLong(3, entity.carId.toLong())
                statement.bindText(4, entity.carName)
                // Float values are bound as Double. Widening a Float to a Double is exact, and the
                // reads call toFloat, so a value such as 4.2f comes back unchanged after a round
                // trip.
                statement.bindDouble(5, entity.trackLengthMeters.toDouble())
                statement.bindText(6, entity.trackName)
                statement.bindLong(7, entity.lapTimeMillis.toLong())
                statement.bindLong(8, entity.bestLapTimeMillis.toLong())
                statement.bindText(9, entity.filePath)
                statement.bindLong(10, entity.fileSize)
                // The entity fields named pitstop* go to the startX, startZ, startVelocityX and
                // startVelocityZ columns at positions 11 to 14. The reads pair them back the same
                // way, and findTrackNameByStartLine filters on these four columns.
                statement.bindDouble(11, entity.pitstopX.toDouble())
                statement.bindDouble(12, entity.pitstopZ.toDouble())
                statement.bindDouble(13, entity.pitstopVelocityX.toDouble())
                statement.bindDouble(14, entity.pitstopVelocityZ.toDouble())
                // Nullable text is bound with bindNull when it is absent, so the column holds SQL
                // NULL; the reads turn that back into Kotlin null through isNull.
                val _tmpUploaderName: String? = entity.uploaderName
                if (_tmpUploaderName == null) {
                    statement.bindNull(15)
                } else {
                    statement.bindText(15, _tmpUploaderName)
                }
                // lapNumber is an Int widened to Long, just like carId and the two lap times.
                statement.bindLong(16, entity.lapNumber.toLong())
                // The Boolean is stored as the integer 1 or 0, and the reads treat any non-zero
                // value as true.
                val _tmp: Int = if (entity.isTimeTrial) 1 else 0
                statement.bindLong(17, _tmp.toLong())
                // sharedUuid may be inserted as null and set later through updateSharedUuid
                // without rewriting the row.
                val _tmpSharedUuid: String? = entity.sharedUuid
                if (_tmpSharedUuid == null) {
                    statement.bindNull(18)
                } else {
                    statement.bindText(18, _tmpSharedUuid)
                }
                // If a lap is saved with a null patchVersion, getLapsByPatch can never return it,
                // because NULL never equals a bound value.
                val _tmpPatchVersion: String? = entity.patchVersion
                if (_tmpPatchVersion == null) {
                    statement.bindNull(19)
                } else {
                    statement.bindText(19, _tmpPatchVersion)
                }
                // youtubeUrl at position 20 and videoSyncOffsetMs at position 21 are the same two
                // columns that updateVideoSync rewrites together.
                val _tmpYoutubeUrl: String? = entity.youtubeUrl
                if (_tmpYoutubeUrl == null) {
                    statement.bindNull(20)
                } else {
                    statement.bindText(20, _tmpYoutubeUrl)
                }
                // This field is already a Long and is bound as it is, with no widening or range
                // check.
                statement.bindLong(21, entity.videoSyncOffsetMs)
            }
        }
    }

    /**
     * Runs on a writable connection inside a transaction and returns the row id that the adapter
     * reports for the inserted row.
     */
    public override suspend fun insertLap(lap: SavedLapEntity): Long = performSuspending(__db, false,
        true) { _connection ->
        val _result: Long = __insertAdapterOfSavedLapEntity.insertAndReturnId(_connection, lap)
        _result
    }

    /**
     * Returns every row with the newest date first. An empty table gives an empty list, never
     * null, and rows with equal dates come back in no defined order.
     */
    public override suspend fun getAllLaps(): List<SavedLapEntity> {
        val _sql: String = "SELECT * FROM saved_laps ORDER BY date DESC"
        // The flags ask for a read-only connection with no transaction. The writes further down
        // pass false and true instead.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The finally block closes the statement whether the mapping succeeds or throws, for
            // example when getColumnIndexOrThrow cannot find a column.
            try {
                // Column indexes are looked up by name rather than by position, so SELECT * works
                // whatever order the table's columns are in. A missing column throws before any
                // row is read.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
                val _columnIndexOfCarId: Int = getColumnIndexOrThrow(_stmt, "carId")
                val _columnIndexOfCarName: Int = getColumnIndexOrThrow(_stmt, "carName")
                val _columnIndexOfTrackLengthMeters: Int = getColumnIndexOrThrow(_stmt,
                    "trackLengthMeters")
                val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
                val _columnIndexOfLapTimeMillis: Int = getColumnIndexOrThrow(_stmt, "lapTimeMillis")
                val _columnIndexOfBestLapTimeMillis: Int = getColumnIndexOrThrow(_stmt,
                    "bestLapTimeMillis")
                val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
                val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
                // The startX column feeds the local named PitstopX. These four pairs have
                // different names for the column and the field, so they must be kept matched by
                // hand.
                val _columnIndexOfPitstopX: Int = getColumnIndexOrThrow(_stmt, "startX")
                val _columnIndexOfPitstopZ: Int = getColumnIndexOrThrow(_stmt, "startZ")
                val _columnIndexOfPitstopVelocityX: Int = getColumnIndexOrThrow(_stmt,
                    "startVelocityX")
                val _columnIndexOfPitstopVelocityZ: Int = getColumnIndexOrThrow(_stmt,
                    "startVelocityZ")
                val _columnIndexOfUploaderName: Int = getColumnIndexOrThrow(_stmt, "uploaderName")
                val _columnIndexOfLapNumber: Int = getColumnIndexOrThrow(_stmt, "lapNumber")
                val _columnIndexOfIsTimeTrial: Int = getColumnIndexOrThrow(_stmt, "isTimeTrial")
                val _columnIndexOfSharedUuid: Int = getColumnIndexOrThrow(_stmt, "sharedUuid")
                val _columnIndexOfPatchVersion: Int = getColumnIndexOrThrow(_stmt, "patchVersion")
                val _columnIndexOfYoutubeUrl: Int = getColumnIndexOrThrow(_stmt, "youtubeUrl")
                val _columnIndexOfVideoSyncOffsetMs: Int = getColumnIndexOrThrow(_stmt,
                    "videoSyncOffsetMs")
                // The list is filled in the order the rows arrive, which keeps the ORDER BY date
                // DESC of the query.
                val _result: MutableList<SavedLapEntity> = mutableListOf()
                // step() moves to the next row and returns false after the last one, so a table
                // with no rows leaves the list empty.
                while (_stmt.step()) {
                    val _item: SavedLapEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpDate: Long
                    _tmpDate = _stmt.getLong(_columnIndexOfDate)
                    val _tmpCarId: Int
                    // toInt keeps only the low 32 bits, so a stored value above Int.MAX_VALUE
                    // would read back wrapped. The insert adapter writes these columns from Int
                    // fields.
                    _tmpCarId = _stmt.getLong(_columnIndexOfCarId).toInt()
                    val _tmpCarName: String
                    _tmpCarName = _stmt.getText(_columnIndexOfCarName)
                    val _tmpTrackLengthMeters: Float
                    // Read as a Double and narrowed back to the entity's Float type.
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
                    // Any non-zero stored value maps to true: 1 gives true and 0 gives false.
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
                    // The arguments are positional and must follow SavedLapEntity's constructor
                    // order. That order is also the insert's column order, from id through
                    // videoSyncOffsetMs.
                    _item =
                        SavedLapEntity(_tmpId,_tmpDate,_tmpCarId,_tmpCarName,_tmpTrackLengthMeters,_tmpTrackName,_tmpLapTimeMillis,_tmpBestLapTimeMillis,_tmpFilePath,_tmpFileSize,_tmpPitstopX,_tmpPitstopZ,_tmpPitstopVelocityX,_tmpPitstopVelocityZ,_tmpUploaderName,_tmpLapNumber,_tmpIsTimeTrial,_tmpSharedUuid,_tmpPatchVersion,_tmpYoutubeUrl,_tmpVideoSyncOffsetMs)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing releases the prepared statement. The connection itself belongs to
                // performSuspending and is not closed here.
                _stmt.close()
            }
        }
    }

    /**
     * Returns the laps whose trackName equals the argument exactly, fastest lap time first. No
     * match gives an empty list.
     */
    public override suspend fun getLapsByTrack(trackName: String): List<SavedLapEntity> {
        // The order depends on lapTimeMillis alone, so laps with equal times come back in no
        // defined order.
        val _sql: String = "SELECT * FROM saved_laps WHERE trackName = ? ORDER BY lapTimeMillis ASC"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The single placeholder gets the track name. Binding only has to happen before
                // the first step(), so it can come before the column lookups.
                _stmt.bindText(_argIndex, trackName)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
                val _columnIndexOfCarId: Int = getColumnIndexOrThrow(_stmt, "carId")
                val _columnIndexOfCarName: Int = getColumnIndexOrThrow(_stmt, "carName")
                val _columnIndexOfTrackLengthMeters: Int = getColumnIndexOrThrow(_stmt,
                    "trackLengthMeters")
                val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
                val _columnIndexOfLapTimeMillis: Int = getColumnIndexOrThrow(_stmt, "lapTimeMillis")
                val _columnIndexOfBestLapTimeMillis: Int = getColumnIndexOrThrow(_stmt,
                    "bestLapTimeMillis")
                val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
                val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
                val _columnIndexOfPitstopX: Int = getColumnIndexOrThrow(_stmt, "startX")
                val _columnIndexOfPitstopZ: Int = getColumnIndexOrThrow(_stmt, "startZ")
                val _columnIndexOfPitstopVelocityX: Int = getColumnIndexOrThrow(_stmt,
                    "startVelocityX")
                val _columnIndexOfPitstopVelocityZ: Int = getColumnIndexOrThrow(_stmt,
                    "startVelocityZ")
                val _columnIndexOfUploaderName: Int = getColumnIndexOrThrow(_stmt, "uploaderName")
                val _columnIndexOfLapNumber: Int = getColumnIndexOrThrow(_stmt, "lapNumber")
                val _columnIndexOfIsTimeTrial: Int = getColumnIndexOrThrow(_stmt, "isTimeTrial")
                val _columnIndexOfSharedUuid: Int = getColumnIndexOrThrow(_stmt, "sharedUuid")
                val _columnIndexOfPatchVersion: Int = getColumnIndexOrThrow(_stmt, "patchVersion")
                val _columnIndexOfYoutubeUrl: Int = getColumnIndexOrThrow(_stmt, "youtubeUrl")
                val _columnIndexOfVideoSyncOffsetMs: Int = getColumnIndexOrThrow(_stmt,
                    "videoSyncOffsetMs")
                val _result: MutableList<SavedLapEntity> = mutableListOf()
                // Same row mapping as getAllLaps; only the filter and the sort order differ.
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
                    // bestLapTimeMillis is read separately from lapTimeMillis, and only
                    // lapTimeMillis affects the sort.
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
                    // Each entity is built from this row's values only, with nothing carried over
                    // from the row before.
                    _item =
                        SavedLapEntity(_tmpId,_tmpDate,_tmpCarId,_tmpCarName,_tmpTrackLengthMeters,_tmpTrackName,_tmpLapTimeMillis,_tmpBestLapTimeMillis,_tmpFilePath,_tmpFileSize,_tmpPitstopX,_tmpPitstopZ,_tmpPitstopVelocityX,_tmpPitstopVelocityZ,_tmpUploaderName,_tmpLapNumber,_tmpIsTimeTrial,_tmpSharedUuid,_tmpPatchVersion,_tmpYoutubeUrl,_tmpVideoSyncOffsetMs)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * DISTINCT collapses repeated names so each track name appears once. With no ORDER BY, the
     * order of the list is whatever SQLite yields.
     */
    public override suspend fun getUniqueTracks(): List<String> {
        val _sql: String = "SELECT DISTINCT trackName FROM saved_laps"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    // trackName is the only column selected, so it is index 0. It is read with
                    // getText and no isNull check, so the code treats the name as non-null.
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
     * Returns the name of some lap whose stored length is strictly within tolerance of length, or
     * null. For example, length 5000 and tolerance 50 match any stored length above 4950 and below
     * 5050, but 4950 itself fails because the comparison is strict.
     */
    public override suspend fun findTrackNameByLength(length: Float, tolerance: Float): String? {
        val _sql: String =
            "SELECT trackName FROM saved_laps WHERE ABS(trackLengthMeters - ?) < ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Placeholder 1 is the length and placeholder 2 is the tolerance, and swapping
                // them changes the result. A tolerance of 0 or less never matches, since ABS can
                // never be below it.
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
     * Looks up the track of a stored lap whose start point, heading and, if given, length agree
     * with the arguments. It returns the first matching name, or null.
     */
    public override suspend fun findTrackNameByStartLine(
        x: Float,
        z: Float,
        coordTolerance: Float,
        velX: Float,
        velZ: Float,
        trackLengthMeters: Float,
    ): String? {
        // All four conditions must hold at once. The stored start lies within coordTolerance of
        // (x, z) on each axis separately, which makes a square rather than a circle. The stored
        // length is within trackLengthMeters * 0.06, and this test is skipped entirely when
        // trackLengthMeters is 0 or less. The dot product of the stored start velocity with (velX,
        // velZ) must be positive, so the two directions are less than 90 degrees apart.
        val _sql: String =
            "\n        SELECT trackName FROM saved_laps \n        WHERE ABS(startX - ?) < ? \n          AND ABS(startZ - ?) < ?\n          AND (? <= 0 OR ABS(trackLengthMeters - ?) < (? * 0.06))\n          AND (startVelocityX * ? + startVelocityZ * ?) > 0 \n        LIMIT 1\n    "
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Binding follows the placeholders: 1 is x, 2 the tolerance, 3 is z, 4 the
                // tolerance again, 5 to 7 the length three times, 8 velX and 9 velZ. For example,
                // x 100, z 20 and tolerance 5 admit startX between 95 and 105 and startZ between
                // 15 and 25, both ends excluded.
                _stmt.bindDouble(_argIndex, x.toDouble())
                _argIndex = 2
                _stmt.bindDouble(_argIndex, coordTolerance.toDouble())
                _argIndex = 3
                _stmt.bindDouble(_argIndex, z.toDouble())
                _argIndex = 4
                _stmt.bindDouble(_argIndex, coordTolerance.toDouble())
                _argIndex = 5
                // The same length fills the on/off check and both sides of the band. For example,
                // 5000 gives a band of 300, so stored lengths above 4700 and below 5300 qualify,
                // while passing 0 accepts any length.
                _stmt.bindDouble(_argIndex, trackLengthMeters.toDouble())
                _argIndex = 6
                _stmt.bindDouble(_argIndex, trackLengthMeters.toDouble())
                _argIndex = 7
                _stmt.bindDouble(_argIndex, trackLengthMeters.toDouble())
                _argIndex = 8
                // Direction test examples: a stored velocity of (10, 0) with velX -5 and velZ 1
                // gives -50 and is rejected, while (3, 4) against (1, 0) gives 3 and passes. A
                // zero velocity on either side gives 0 and never passes.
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
     * Returns the lap with the given id, or null when there is none. The column lookups still run
     * when the result is empty.
     */
    public override suspend fun getLapById(id: Long): SavedLapEntity? {
        // LIMIT 1 stops after the first row, so at most one entity is built.
        val _sql: String = "SELECT * FROM saved_laps WHERE id = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
                val _columnIndexOfCarId: Int = getColumnIndexOrThrow(_stmt, "carId")
                val _columnIndexOfCarName: Int = getColumnIndexOrThrow(_stmt, "carName")
                val _columnIndexOfTrackLengthMeters: Int = getColumnIndexOrThrow(_stmt,
                    "trackLengthMeters")
                val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
                val _columnIndexOfLapTimeMillis: Int = getColumnIndexOrThrow(_stmt, "lapTimeMillis")
                val _columnIndexOfBestLapTimeMillis: Int = getColumnIndexOrThrow(_stmt,
                    "bestLapTimeMillis")
                val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
                val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
                val _columnIndexOfPitstopX: Int = getColumnIndexOrThrow(_stmt, "startX")
                val _columnIndexOfPitstopZ: Int = getColumnIndexOrThrow(_stmt, "startZ")
                val _columnIndexOfPitstopVelocityX: Int = getColumnIndexOrThrow(_stmt,
                    "startVelocityX")
                val _columnIndexOfPitstopVelocityZ: Int = getColumnIndexOrThrow(_stmt,
                    "startVelocityZ")
                val _columnIndexOfUploaderName: Int = getColumnIndexOrThrow(_stmt, "uploaderName")
                val _columnIndexOfLapNumber: Int = getColumnIndexOrThrow(_stmt, "lapNumber")
                val _columnIndexOfIsTimeTrial: Int = getColumnIndexOrThrow(_stmt, "isTimeTrial")
                val _columnIndexOfSharedUuid: Int = getColumnIndexOrThrow(_stmt, "sharedUuid")
                val _columnIndexOfPatchVersion: Int = getColumnIndexOrThrow(_stmt, "patchVersion")
                val _columnIndexOfYoutubeUrl: Int = getColumnIndexOrThrow(_stmt, "youtubeUrl")
                val _columnIndexOfVideoSyncOffsetMs: Int = getColumnIndexOrThrow(_stmt,
                    "videoSyncOffsetMs")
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
                    // Uses the same positional constructor order as the list queries.
                    _result =
                        SavedLapEntity(_tmpId,_tmpDate,_tmpCarId,_tmpCarName,_tmpTrackLengthMeters,_tmpTrackName,_tmpLapTimeMillis,_tmpBestLapTimeMillis,_tmpFilePath,_tmpFileSize,_tmpPitstopX,_tmpPitstopZ,_tmpPitstopVelocityX,_tmpPitstopVelocityZ,_tmpUploaderName,_tmpLapNumber,_tmpIsTimeTrial,_tmpSharedUuid,_tmpPatchVersion,_tmpYoutubeUrl,_tmpVideoSyncOffsetMs)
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
     * Returns the laps whose patchVersion equals the argument, newest first. Laps saved with a
     * null patchVersion never appear, because a comparison with NULL is never true.
     */
    public override suspend fun getLapsByPatch(patchVersion: String): List<SavedLapEntity> {
        val _sql: String = "SELECT * FROM saved_laps WHERE patchVersion = ? ORDER BY date DESC"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The argument is non-null String, so this method cannot be used to ask for the
                // laps that have no patch version.
                _stmt.bindText(_argIndex, patchVersion)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
                val _columnIndexOfCarId: Int = getColumnIndexOrThrow(_stmt, "carId")
                val _columnIndexOfCarName: Int = getColumnIndexOrThrow(_stmt, "carName")
                val _columnIndexOfTrackLengthMeters: Int = getColumnIndexOrThrow(_stmt,
                    "trackLengthMeters")
                val _columnIndexOfTrackName: Int = getColumnIndexOrThrow(_stmt, "trackName")
                val _columnIndexOfLapTimeMillis: Int = getColumnIndexOrThrow(_stmt, "lapTimeMillis")
                val _columnIndexOfBestLapTimeMillis: Int = getColumnIndexOrThrow(_stmt,
                    "bestLapTimeMillis")
                val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
                val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
                val _columnIndexOfPitstopX: Int = getColumnIndexOrThrow(_stmt, "startX")
                val _columnIndexOfPitstopZ: Int = getColumnIndexOrThrow(_stmt, "startZ")
                val _columnIndexOfPitstopVelocityX: Int = getColumnIndexOrThrow(_stmt,
                    "startVelocityX")
                val _columnIndexOfPitstopVelocityZ: Int = getColumnIndexOrThrow(_stmt,
                    "startVelocityZ")
                val _columnIndexOfUploaderName: Int = getColumnIndexOrThrow(_stmt, "uploaderName")
                val _columnIndexOfLapNumber: Int = getColumnIndexOrThrow(_stmt, "lapNumber")
                val _columnIndexOfIsTimeTrial: Int = getColumnIndexOrThrow(_stmt, "isTimeTrial")
                val _columnIndexOfSharedUuid: Int = getColumnIndexOrThrow(_stmt, "sharedUuid")
                val _columnIndexOfPatchVersion: Int = getColumnIndexOrThrow(_stmt, "patchVersion")
                val _columnIndexOfYoutubeUrl: Int = getColumnIndexOrThrow(_stmt, "youtubeUrl")
                val _columnIndexOfVideoSyncOffsetMs: Int = getColumnIndexOrThrow(_stmt,
                    "videoSyncOffsetMs")
                val _result: MutableList<SavedLapEntity> = mutableListOf()
                // An unknown patch version simply yields no rows and therefore an empty list.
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
                    _item =
                        SavedLapEntity(_tmpId,_tmpDate,_tmpCarId,_tmpCarName,_tmpTrackLengthMeters,_tmpTrackName,_tmpLapTimeMillis,_tmpBestLapTimeMillis,_tmpFilePath,_tmpFileSize,_tmpPitstopX,_tmpPitstopZ,_tmpPitstopVelocityX,_tmpPitstopVelocityZ,_tmpUploaderName,_tmpLapNumber,_tmpIsTimeTrial,_tmpSharedUuid,_tmpPatchVersion,_tmpYoutubeUrl,_tmpVideoSyncOffsetMs)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets sharedUuid on the lap with the given id in a writable transaction. An id with no row
     * changes nothing and raises no error.
     */
    public override suspend fun updateSharedUuid(id: Long, sharedUuid: String) {
        val _sql: String = "UPDATE saved_laps SET sharedUuid = ? WHERE id = ?"
        performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, sharedUuid)
                _argIndex = 2
                _stmt.bindLong(_argIndex, id)
                // One step() runs the UPDATE. There is no row to read, and the number of changed
                // rows is not returned.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Writes the video link and the offset in one statement, so either both change or neither
     * does.
     */
    public override suspend fun updateVideoSync(
        id: Long,
        youtubeUrl: String?,
        videoSyncOffsetMs: Long,
    ) {
        val _sql: String =
            "UPDATE saved_laps SET youtubeUrl = ?, videoSyncOffsetMs = ? WHERE id = ?"
        performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // A null youtubeUrl clears the stored link to SQL NULL, and the offset is still
                // overwritten with the value given.
                if (youtubeUrl == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, youtubeUrl)
                }
                _argIndex = 2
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
     * Renames every lap whose trackName equals oldName, not just one. If newName is already used
     * by other laps, the two sets merge and getUniqueTracks then lists that name once.
     */
    public override suspend fun updateTrackName(oldName: String, newName: String) {
        val _sql: String = "UPDATE saved_laps SET trackName = ? WHERE trackName = ?"
        performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // newName fills placeholder 1 (SET) and oldName fills placeholder 2 (WHERE).
                // Reversing them would move laps from newName to oldName instead.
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
     * Removes the row with this id, and a missing id does nothing. Only the database row is
     * deleted; this method does nothing with the file at filePath.
     */
    public override suspend fun deleteLapById(id: Long) {
        val _sql: String = "DELETE FROM saved_laps WHERE id = ?"
        performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                // The DELETE runs on the first step(), inside the transaction that
                // performSuspending opened for this call.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reports that no type converter classes are needed. Every column above is bound and read with
     * the built-in long, double, text and null calls.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
