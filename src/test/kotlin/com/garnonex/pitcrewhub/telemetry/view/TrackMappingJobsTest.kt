package com.garnonex.pitcrewhub.telemetry.view

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.dataStore
import com.garnonex.pitcrewhub.saveTrackStartLineMapping
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.ConsoleStandIn
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Track mapping mode: a captured line lands in the mappings file and names the laps driven over it. */
class TrackMappingJobsTest {
    init {
        // The property guard keeps a later test class from replacing the temp home an earlier one
        // set, so every test class in one JVM shares that folder.
        if (System.getProperty("pitcrewhub.test.home") == null) {
            val home = Files.createTempDirectory("pitcrewhub-test").toString()
            System.setProperty("pitcrewhub.test.home", home)
            System.setProperty("user.home", home)
        }
    }

    @Test
    fun capturedStartLineIsSavedAndNamesLaterLaps() = runBlocking {
        // The path is built from the user.home the init block set, and the expected save message
        // quotes its absolute path.
        val mappings = File(System.getProperty("user.home"), ".pitcrewhub/telemetry/captured_track_mappings.json")
        val monza = GT7TrackRepository.allTracks.first { it.id == "e6817f" }
        // The console stand-in's start line: (-200, 5, -80), heading along +X.
        val message = saveTrackStartLineMapping(monza.id, -200f, 5f, -80f, 0f, 0f, 0f, 0, 12_345)
        try {
            assertEquals("Saved to ${mappings.absolutePath}", message)
            // Only the file's last line is checked, so the new mapping must be written at the end,
            // with start_x as a float.
            assertTrue(mappings.readLines().last().contains("\"start_x\": -200.0"))
            // The track is looked up again, not taken from monza, so the saved mapping has to
            // appear through allTracks.
            val captured = GT7TrackRepository.allTracks.first { it.id == monza.id }
            assertEquals(-200f, captured.startX)
            assertEquals(-80f, captured.startZ)
            // The other lines and the track's own data stay.
            assertEquals(monza.pitstopX, captured.pitstopX)
            assertEquals(monza.timeOnTrack, captured.timeOnTrack)

            dataStore.edit { it[booleanPreferencesKey("save_lap_history_enabled")] = true }
            val lapDao = getAppDatabase().savedLapDao()
            // Ids already saved are remembered so that laps left by other tests are not taken for
            // the new one.
            val before = lapDao.getAllLaps().map { it.id }.toSet()
            val console = ConsoleStandIn(speed = 15.0).start()
            val service = GT7TelemetryService("127.0.0.1")
            try {
                service.startListening()
                // Polls every 200 ms for up to 40 s, and withTimeout fails the test with a timeout
                // exception if no new lap shows up.
                val lap = withTimeout(40_000) {
                    var new = lapDao.getAllLaps().filter { it.id !in before }
                    while (new.isEmpty()) { delay(200); new = lapDao.getAllLaps().filter { it.id !in before } }
                    new.first()
                }
                assertEquals(monza.nameLong, lap.trackName)
            } finally {
                service.stopListening()
                console.stop()
            }
        } finally {
            mappings.delete()
        }
    }
}
