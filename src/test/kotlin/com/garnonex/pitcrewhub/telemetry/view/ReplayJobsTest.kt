/*
 * Checks replay of a saved lap. A simulated lap's packets are written to one file, read back by
 * loadLapData into parsed frames, and turned into elapsed lap time. A linked video's lap-start
 * offset converts between video seconds and replay frames. linkLapVideo, saveVideoSyncOffset and
 * clearLapVideo are each checked against the database row, and the first also against the screen
 * state it updates.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.mutableStateOf
import com.garnonex.pitcrewhub.data.CarInfoEntity
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.saveTelemetryData
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlinx.coroutines.runBlocking
import stubs.ConsoleCar
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Replay of a saved lap, and its linked video with the lap-start offset. */
class ReplayJobsTest {
    /**
     * Same temp-home setup as the other view tests. It must stay above lapDao, because Kotlin runs
     * init blocks and property initializers in declaration order, so the database opens inside the
     * temp folder.
     */
    init {
        if (System.getProperty("pitcrewhub.test.home") == null) {
            val home = Files.createTempDirectory("pitcrewhub-test").toString()
            System.setProperty("pitcrewhub.test.home", home)
            System.setProperty("user.home", home)
        }
    }

    private val lapDao = getAppDatabase().savedLapDao()

    /**
     * Simulates the given number of packets at 60 Hz, writes them back to back into one file and
     * inserts a row with a file size of 344 bytes per packet. reduce needs at least one packet.
     * The returned entity carries the id the database assigned.
     */
    private suspend fun savedLap(packets: Int): Pair<SavedLapEntity, List<ByteArray>> {
        val car = ConsoleCar()
        val frames = (0 until packets).map { i -> car.step(1.0 / 60); car.packet(344, i) }
        val path = saveTelemetryData("lap_${UUID.randomUUID()}.dat", frames.reduce { a, b -> a + b })
        val lap = SavedLapEntity(
            date = 1L, carId = car.carId, carName = "Car", trackLengthMeters = 1303f, trackName = "Loop",
            lapTimeMillis = 39_000, bestLapTimeMillis = 39_000, filePath = path, fileSize = 344L * packets, lapNumber = 2
        )
        return lap.copy(id = lapDao.insertLap(lap)) to frames
    }

    @Test
    fun savedLapFileIsReadBackIntoTheFramesTheReplayShows() = runBlocking {
        val (lap, frames) = savedLap(120)
        val lapData = mutableStateOf<List<GTData>>(emptyList())
        loadLapData(lap, lapData, mutableStateOf<CarInfoEntity?>(null))
        // Every packet in the file comes back as one frame, in write order.
        assertEquals(120, lapData.value.size)
        assertEquals(GTData.parse(frames[60]).carSpeed, lapData.value[60].carSpeed)
        assertEquals(frames.indices.toList(), lapData.value.map { it.packageId })
        // The controls show a frame's share of the lap time: the middle frame is half the lap.
        assertEquals(19_500, replayElapsedMs(60, 120, lap.lapTimeMillis))
        assertEquals(0, replayElapsedMs(0, 0, lap.lapTimeMillis))
    }

    @Test
    fun videoLinkAndOffsetAreStoredReadBackAndCleared() = runBlocking {
        val (lap, _) = savedLap(2)
        val laps = mutableStateOf(listOf(lap))
        val dialog = mutableStateOf(true)
        linkLapVideo(lapDao, lap, "/videos/race.mp4", laps, dialog)
        assertEquals("/videos/race.mp4", lapDao.getLapById(lap.id)!!.youtubeUrl)
        assertEquals("/videos/race.mp4", laps.value.single().youtubeUrl)
        assertEquals(false, dialog.value)
        // The lap starts 2.5 s into the video: lap time 1 s shows video 3.5 s, and back.
        saveVideoSyncOffset(laps.value.single(), "/videos/race.mp4", mutableStateOf(2_500L))
        assertEquals(2_500L, lapDao.getLapById(lap.id)!!.videoSyncOffsetMs)
        assertEquals(3.5f, videoTimeSecondsForReplay(1_000, 2_500L))
        // 3.5 s of video minus the 2 500 ms offset is 1 000 ms, a tenth of the 10 000 ms lap, so
        // the frame is 10 of 100.
        assertEquals(10, replayFrameForVideoTime(3.5f, 2_500L, 100, 10_000))
        // Video before the lap start, or past its end, shows the first or last frame.
        assertEquals(0, replayFrameForVideoTime(1f, 2_500L, 100, 10_000))
        assertEquals(100, replayFrameForVideoTime(60f, 2_500L, 100, 10_000))
        clearLapVideo(lapDao, laps.value.single(), laps, dialog)
        // Clearing removes the link and resets the offset to 0 in the stored row.
        assertNull(lapDao.getLapById(lap.id)!!.youtubeUrl)
        assertEquals(0L, lapDao.getLapById(lap.id)!!.videoSyncOffsetMs)
    }
}
