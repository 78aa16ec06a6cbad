package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.CarInfoEntity
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.readTelemetryData
import com.garnonex.pitcrewhub.telemetry.protocol.GTData

private suspend fun loadReplayLap(
	lap: SavedLapEntity,
	lapDataList: MutableState<List<GTData>?>,
	activeCarInfo: MutableState<CarInfoEntity?>
) {
	val bytes = readTelemetryData(lap.filePath)
	// A failed read leaves the old lap data, but car info still loads.
	if (bytes != null) {
		val packetSize = 0x128
		// Whole 296-byte packets only; e.g. 600 bytes yields 2 packets and the trailing 8 are
		// ignored.
		val count = bytes.size / packetSize
		val list = MutableList(count) { i ->
			val packetBytes = bytes.copyOfRange(i * packetSize, (i + 1) * packetSize)
			GTData.parse(packetBytes)
		}
		lapDataList.value = list
	}

	val db = getAppDatabase()
	val carDao = db.carInfoDao()
	val car = carDao.getCarById(lap.carId)
	activeCarInfo.value = car
}
