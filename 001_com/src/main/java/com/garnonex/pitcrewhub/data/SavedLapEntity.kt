/*
 * Holds the metadata of one saved lap (car, track, times, lap file and pit stop position and
 * velocity) and gives it value semantics written by hand rather than by a data class. toString,
 * hashCode and equals each cover the same eighteen properties in declaration order, so adding or
 * removing a property means updating all three together, or equal objects may hash differently.
 */
package com.garnonex.pitcrewhub.data

/**
 * A saved lap record
 */
class SavedLapEntity(
    val id: Long = 0,
    val date: Long,  // Timestamp when lap was saved
    val carId: Int,
    val carName: String,
    val trackLengthMeters: Float,
    val trackName: String,
    val lapTimeMillis: Int,
    val bestLapTimeMillis: Int,
    val filePath: String,  // Path to the lap file
    val fileSize: Long,
    // Pit stop location
    val pitstopX: Float = 0f,
    val pitstopZ: Float = 0f,
    val pitstopVelocityX: Float = 0f,
    val pitstopVelocityZ: Float = 0f,
    val uploaderName: String? = null,  // Name of the uploader, if any
    val lapNumber: Int = 0,  // Saved lap number
    val isTimeTrial: Boolean = false,  // True for time trial laps, false for multi-lap
    val sharedUuid: String? = null  // Unique identifier for shared laps
) {
    /**
     * String templates print nullable properties such as uploaderName and sharedUuid as "null"
     * rather than failing.
     */
    override fun toString(): String {
        return "SavedLapEntity(id=$id, date=$date, carId=$carId, carName=$carName" +
            ", trackLengthMeters=$trackLengthMeters, trackName=$trackName, lapTimeMillis=" +
            "$lapTimeMillis, bestLapTimeMillis=$bestLapTimeMillis, filePath=$filePath, fileSize=" +
            "$fileSize, pitstopX=$pitstopX, pitstopZ=$pitstopZ, pitstopVelocityX=" +
            "$pitstopVelocityX, pitstopVelocityZ=$pitstopVelocityZ, uploaderName=$uploaderName" +
            ", lapNumber=$lapNumber, isTimeTrial=$isTimeTrial, sharedUuid=$sharedUuid)"
    }

    override fun hashCode(): Int {
        // Each step multiplies the running value by 31 and adds the next property's hash, wrapping
        // silently on Int overflow; for example id=1 and date=2 give 1, then 1*31+2=33.
        var result = id.hashCode()
        result = result * 31 + date.hashCode()
        result = result * 31 + carId.hashCode()
        result = result * 31 + carName.hashCode()
        result = result * 31 + trackLengthMeters.hashCode()
        result = result * 31 + trackName.hashCode()
        result = result * 31 + lapTimeMillis.hashCode()
        result = result * 31 + bestLapTimeMillis.hashCode()
        result = result * 31 + filePath.hashCode()
        result = result * 31 + fileSize.hashCode()
        result = result * 31 + pitstopX.hashCode()
        result = result * 31 + pitstopZ.hashCode()
        result = result * 31 + pitstopVelocityX.hashCode()
        result = result * 31 + pitstopVelocityZ.hashCode()
        // A null uploaderName or sharedUuid adds 0, so null and any string that hashes to 0 mix in
        // alike.
        result = result * 31 + (uploaderName?.hashCode() ?: 0)
        result = result * 31 + lapNumber.hashCode()
        result = result * 31 + isTimeTrial.hashCode()
        result = result * 31 + (sharedUuid?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class is final, so this check only admits SavedLapEntity itself, keeping equals
        // symmetric.
        if (other !is SavedLapEntity) return false
        if (id != other.id) return false
        if (date != other.date) return false
        if (carId != other.carId) return false
        if (carName != other.carName) return false
        // Float compareTo treats NaN as equal to NaN and 0f as different from -0f, which agrees
        // with Float.hashCode, so laps that compare equal also hash alike.
        if (trackLengthMeters.compareTo(other.trackLengthMeters) != 0) return false
        if (trackName != other.trackName) return false
        if (lapTimeMillis != other.lapTimeMillis) return false
        if (bestLapTimeMillis != other.bestLapTimeMillis) return false
        if (filePath != other.filePath) return false
        if (fileSize != other.fileSize) return false
        if (pitstopX.compareTo(other.pitstopX) != 0) return false
        if (pitstopZ.compareTo(other.pitstopZ) != 0) return false
        if (pitstopVelocityX.compareTo(other.pitstopVelocityX) != 0) return false
        if (pitstopVelocityZ.compareTo(other.pitstopVelocityZ) != 0) return false
        if (uploaderName != other.uploaderName) return false
        if (lapNumber != other.lapNumber) return false
        if (isTimeTrial != other.isTimeTrial) return false
        if (sharedUuid != other.sharedUuid) return false
        return true
    }
}
