package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.readTelemetryData
import com.garnonex.pitcrewhub.data.CarInfoEntity
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.telemetry.protocol.GT7LapBinaryReader
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

suspend fun loadLapData(
    lap: SavedLapEntity,
    lapDataList: MutableState<List<GTData>>,
    activeCarInfo: MutableState<CarInfoEntity?>
) {
    // 1. Load and parse the telemetry data from its local file path
    val fileBytes = readTelemetryData(lap.filePath)
    // If the file can't be read, the packets already shown stay in lapDataList, and the car info
    // is still fetched.
    if (fileBytes != null) {
        lapDataList.value = GT7LapBinaryReader.parsePackets(fileBytes)
    }

    // 2. Fetch the specific car info that was driven during this lap
    activeCarInfo.value = getAppDatabase()
        .carInfoDao()
        .getCarById(lap.carId)
}
