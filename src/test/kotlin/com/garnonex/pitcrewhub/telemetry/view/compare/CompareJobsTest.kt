package com.garnonex.pitcrewhub.telemetry.view.compare

import androidx.compose.runtime.mutableStateOf
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.saveTelemetryData
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import stubs.ConsoleCar
import java.nio.file.Files
import java.util.UUID
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Two saved laps compared: read back, matched at the same place on track, and the gap between them. */
class CompareJobsTest {
    /**
     * Same guard as the other test classes: the temp home is created only once per JVM.
     */
    init {
        if (System.getProperty("pitcrewhub.test.home") == null) {
            val home = Files.createTempDirectory("pitcrewhub-test").toString()
            System.setProperty("pitcrewhub.test.home", home)
            System.setProperty("user.home", home)
        }
    }

    /** Laps 2 and 3 of the console stand-in, saved as lap files, with the game's lap times. */
    private fun twoLaps(): List<SavedLapEntity> {
        val car = ConsoleCar()
        val frames = mutableMapOf<Int, MutableList<ByteArray>>()
        val times = mutableMapOf<Int, Int>()
        var id = 0
        // The loop stops when the car starts lap 4, so laps 2 and 3 are both complete.
        while (car.lap < 4) {
            car.step(1.0 / 60)
            val packet = car.packet(344, id++)
            // Each packet is filed under the lap the car is on after the step.
            frames.getOrPut(car.lap) { mutableListOf() }.add(packet)
            // lastLapMs is the time of the lap just ended, so it is stored under lap - 1.
            if (car.lastLapMs > 0) times[car.lap - 1] = car.lastLapMs
        }
        return listOf(2, 3).map { n ->
            val path = saveTelemetryData("lap_${UUID.randomUUID()}.dat", frames.getValue(n).reduce { a, b -> a + b })
            SavedLapEntity(
                date = 1L, carId = car.carId, carName = "Car", trackLengthMeters = 1303f, trackName = "Loop",
                lapTimeMillis = times.getValue(n), bestLapTimeMillis = times.getValue(n), filePath = path, fileSize = 0, lapNumber = n
            )
        }
    }

    @Test
    fun twoLapsAreComparedIntoTheGapTheScreenShows() {
        val (lap1, lap2) = twoLaps()
        val data1 = mutableStateOf<List<GTData>>(emptyList())
        val data2 = mutableStateOf<List<GTData>>(emptyList())
        loadLapTelemetry(lap1, lap2, data1, data2)
        // More than 2000 frames at 60 a second means each lap lasts over about 33 s.
        assertTrue(data1.value.size > 2000 && data2.value.size > 2000)
        assertEquals(2, data1.value.first().currentLap.toInt())
        // At the end of the lap the gap is the difference of the two lap times.
        val gaps = lapGapProfileMs(data1.value, lap1.lapTimeMillis, data2.value, lap2.lapTimeMillis)
        // A 60 ms tolerance allows for about 3.6 frames at 60 Hz.
        assertEquals((lap2.lapTimeMillis - lap1.lapTimeMillis).toFloat(), gaps.last(), 60f)
        // Same-corner sync puts lap 2's marker where lap 1's is.
        val d1 = cumulativeDistances(data1.value)
        val d2 = cumulativeDistances(data2.value)
        // The sample of lap 1 nearest 600 m gives an X/Z point, and lap 2's index is then chosen
        // near 600 m with that point, so both samples must lie within 2 m on each axis.
        val i1 = findClosestDistanceIndex(d1, 600f)
        val i2 = findBestTrackPositionIndex(d2, data2.value, 600f, data1.value[i1].positionX, data1.value[i1].positionZ)
        assertTrue(abs(data1.value[i1].positionX - data2.value[i2].positionX) < 2f)
        assertTrue(abs(data1.value[i1].positionZ - data2.value[i2].positionZ) < 2f)
    }

    @Test
    fun distanceLookupClampsAndPicksTheNearerSample() {
        val distances = floatArrayOf(0f, 10f, 20f, 30f)
        // 14 is 4 from 10 and 6 from 20, giving index 1, while 16 gives index 2. -5 clamps to 0,
        // 99 clamps to 3, and an empty array gives 0.
        assertEquals(1, findClosestDistanceIndex(distances, 14f))
        assertEquals(2, findClosestDistanceIndex(distances, 16f))
        assertEquals(0, findClosestDistanceIndex(distances, -5f))
        assertEquals(3, findClosestDistanceIndex(distances, 99f))
        assertEquals(0, findClosestDistanceIndex(FloatArray(0), 5f))
        // Too short to compare: no gap profile.
        assertEquals(0, lapGapProfileMs(emptyList(), 1, emptyList(), 1).size)
    }
}
