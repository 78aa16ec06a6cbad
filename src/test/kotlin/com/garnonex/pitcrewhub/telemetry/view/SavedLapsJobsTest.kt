/*
 * Runs the lap-history screen's jobs against the app's own database and lap folder. Each test uses
 * a random track name, so rows that other tests leave in the same database stay out of its checks.
 * A job takes the screen's state holders and a coroutine scope, changes laps, stints or races, and
 * reloads the state through refreshData on that scope. The tests wait for that work by running
 * jobs inside coroutineScope, then check both the Screen state and the DAOs. Stint groups are
 * rebuilt from laps and stint rows by buildSavedStintGroups, so splitting, grouping and tyre tags
 * are checked through those groups.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.StorageStats
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.data.SavedStintEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.saveTelemetryData
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import com.garnonex.pitcrewhub.telemetry.view.stint.RaceOverviewImageExporter
import com.garnonex.pitcrewhub.telemetry.view.stint.StintSplitSegment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Lap history: stints, races, renames, deletes and clean-ups on the app's database and lap folder. */
class SavedLapsJobsTest {
    /**
     * Same temp-home setup as the other view tests. It sits above db so the database opens inside
     * that folder, since initializers run in declaration order.
     */
    init {
        if (System.getProperty("pitcrewhub.test.home") == null) {
            val home = Files.createTempDirectory("pitcrewhub-test").toString()
            System.setProperty("pitcrewhub.test.home", home)
            System.setProperty("user.home", home)
        }
    }

    private val db = getAppDatabase()
    private val lapDao = db.savedLapDao()
    private val stintDao = db.savedStintDao()
    private val raceDao = db.savedRaceDao()

    /** The screen's state holders, reloaded by refreshData. */
    private class Screen {
        val savedLaps = mutableStateOf<List<SavedLapEntity>>(emptyList())
        val uniqueTracks = mutableStateOf<List<String>>(emptyList())
        val uniqueCars = mutableStateOf<List<String>>(emptyList())
        val storageStats = mutableStateOf(StorageStats(0, 0, 0, ""))
        val persistentStints = mutableStateOf<List<SavedStintEntity>>(emptyList())
        val savedRaces = mutableStateOf<List<SavedRaceEntity>>(emptyList())
        // Groups every loaded lap with the stint rows, then keeps only one track's groups.
        fun stints(track: String) = buildSavedStintGroups(savedLaps.value, persistentStints.value).filter { it.trackName == track }
    }

    /** Runs a screen job whose last step launches refreshData in [scope], and waits for the reload. */
    private fun job(block: suspend CoroutineScope.() -> Unit) = runBlocking { coroutineScope { block() } }

    /**
     * Writes a 344-byte lap file and inserts a lap pointing at it, whose best time equals its own
     * time. The returned copy carries the new row id.
     */
    private suspend fun lap(track: String, number: Int, timeMs: Int, date: Long, stint: String? = null, carId: Int = 7): SavedLapEntity {
        val path = saveTelemetryData("lap_${UUID.randomUUID()}.dat", ByteArray(344) { 1 })
        val lap = SavedLapEntity(
            date = date, carId = carId, carName = "Car $carId", trackLengthMeters = 4000f, trackName = track,
            lapTimeMillis = timeMs, bestLapTimeMillis = timeMs, filePath = path, fileSize = 344, lapNumber = number, stintUuid = stint
        )
        return lap.copy(id = lapDao.insertLap(lap))
    }

    /**
     * The random suffix keeps each test's laps apart in the shared database.
     */
    private fun newTrack() = "Circuit ${UUID.randomUUID().toString().take(8)}"

    @Test
    fun lapsGroupIntoStintsByStintIdOrBySession() = job {
        val track = newTrack()
        val uuid = UUID.randomUUID().toString()
        (1..6).map { lap(track, it, 90_000 + it, 1_000_000L + it * 90_000, stint = uuid) }
        // Laps with no stint id: one session of two laps, then another after a long break.
        lap(track, 1, 95_000, 5_000_000L); lap(track, 2, 94_000, 5_095_000L); lap(track, 1, 96_000, 9_000_000L)
        val screen = Screen()
        // The explicit join waits for the reload that refreshData launched.
        refreshData(this, lapDao, stintDao, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces).join()
        assertTrue(track in screen.uniqueTracks.value)
        val stints = screen.stints(track)
        // Sizes 1, 2 and 6: the lone untagged lap more than an hour later, the two untagged laps
        // 95 s apart, and the tagged stint.
        assertEquals(listOf(1, 2, 6), stints.map { it.laps.size }.sorted())
        // Newest first.
        assertEquals(stints.sortedByDescending { it.startDate }, stints)
        val session = stints.single { it.stintId == uuid }
        // The stint id has no stint row, so its group is not persistent.
        assertFalse(session.isPersistent)
        // Lap 1 is an out-lap, so the best lap comes from lap 2 on.
        assertEquals(90_002, session.bestLapTimeMillis)
    }

    @Test
    fun splitThenGroupThenTyreAndCommentStick() = job {
        val track = newTrack()
        val uuid = UUID.randomUUID().toString()
        // Lap times from 90 100 to 90 600 ms, all on one stint id.
        val laps = (1..6).map { lap(track, it, 90_000 + it * 100, 2_000_000L + it * 90_000, stint = uuid) }
        val screen = Screen()
        refreshData(this, lapDao, stintDao, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces).join()
        val session = screen.stints(track).single()

        // Holds the pending split; the job clears it once done.
        val stintToSplit = mutableStateOf<Pair<SavedStintGroup, Set<Long>>?>(session to emptySet())
        coroutineScope {
            // Each segment carries its laps, tyre code and comment, and each gets its own new
            // persistent stint.
            splitStintAndRefresh(
                session, listOf(StintSplitSegment(laps.take(3), "RM", "first"), StintSplitSegment(laps.drop(3), "RH", null)),
                lapDao, stintDao, stintToSplit, this, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats,
                screen.persistentStints, screen.savedRaces
            )
        }
        assertNull(stintToSplit.value)
        // Sorted oldest first, so index 0 is the segment made from laps 1 to 3.
        val split = screen.stints(track).sortedBy { it.startDate }
        assertEquals(listOf(3, 3), split.map { it.laps.size })
        assertTrue(split.all { it.isPersistent && it.stintId != uuid })
        assertEquals(listOf("RM", "RH"), split.map { it.tireType })
        assertEquals("first", split[0].comment)

        // Grouping needs two stints; one selected changes nothing.
        val selected = mutableStateListOf(split[0].stintId)
        val selectionMode = mutableStateOf(true)
        // Called outside coroutineScope: with only one stint selected nothing changes, and
        // selection mode stays on.
        handleGroupSelectedStints(selected, split, stintDao, lapDao, selectionMode, this, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces)
        assertTrue(selectionMode.value)
        selected.add(split[1].stintId)
        coroutineScope {
            handleGroupSelectedStints(selected, split, stintDao, lapDao, selectionMode, this, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces)
        }
        assertFalse(selectionMode.value)
        // The merged group keeps a single stint for all six laps.
        val grouped = screen.stints(track).single()
        assertEquals(6, grouped.laps.size)
        // The first stint's tyre and comment win.
        assertEquals("RM", grouped.tireType)
        assertEquals("first", grouped.comment)

        coroutineScope {
            // Each change runs in its own coroutineScope, so the refreshed groups are loaded
            // before the next step reads screen.stints.
            setStintCompound(grouped, lapDao, stintDao, TireCompound.SPORTS_SOFT, this, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces)
        }
        coroutineScope {
            setStintComment(screen.stints(track).single(), lapDao, stintDao, "worn rears", this, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces)
        }
        // Read back from the database, as after a restart.
        val row = stintDao.getStintById(grouped.stintId)!!
        // SPORTS_SOFT is stored as the code SS, and RACING_SOFT as RS in the next test.
        assertEquals("SS", row.tireType)
        assertEquals("worn rears", row.comment)
    }

    @Test
    fun tyreOnAStintWithoutRowTagsItsLapsWithANewStint() = job {
        val track = newTrack()
        val laps = listOf(lap(track, 1, 91_000, 3_000_000L), lap(track, 2, 90_000, 3_091_000L))
        val screen = Screen()
        refreshData(this, lapDao, stintDao, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces).join()
        val session = screen.stints(track).single()
        assertFalse(session.isPersistent)
        coroutineScope {
            // The group has no stint row, so setting a tyre creates a new stint id, tags both laps
            // with it and stores the tyre on that stint's row.
            setStintCompound(session, lapDao, stintDao, TireCompound.RACING_SOFT, this, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces)
        }
        val tagged = laps.map { lapDao.getLapById(it.id)!!.stintUuid }
        assertNotNull(tagged[0])
        assertEquals(tagged[0], tagged[1])
        assertEquals("RS", stintDao.getStintById(tagged[0]!!)!!.tireType)
    }

    @Test
    fun deletingALapRemovesItsFileRowAndReferenceMapping() = job {
        val track = newTrack()
        val doomed = lap(track, 2, 90_000, 4_000_000L)
        // Makes this lap the track and car's reference, so the delete must also drop that mapping.
        SettingsManager.setReferenceLap(track, doomed.carId, doomed.id)
        val screen = Screen()
        val lapToDelete = mutableStateOf<SavedLapEntity?>(doomed)
        coroutineScope {
            deleteLapAndRefresh(doomed, lapDao, lapToDelete, this, stintDao, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces)
        }
        assertFalse(File(doomed.filePath).exists())
        assertNull(lapDao.getLapById(doomed.id))
        // The mapping key is the track name and the car id joined by an underscore.
        assertNull(SettingsManager.refLapMappingFlow.first()["${track}_${doomed.carId}"])
        assertNull(lapToDelete.value)
        assertTrue(screen.savedLaps.value.none { it.id == doomed.id })
    }

    @Test
    fun renamingATrackRenamesEveryLapOnIt() = job {
        val old = newTrack()
        val new = newTrack()
        lap(old, 1, 90_000, 1L); lap(old, 2, 91_000, 2L)
        val screen = Screen()
        // The typed name has surrounding spaces; the laps end up under the trimmed name.
        val input = mutableStateOf("  $new ")
        val trackToRename = mutableStateOf<String?>(old)
        coroutineScope {
            // RenameTrack builds a callable action, and the trailing () runs it.
            RenameTrack(old, input, trackToRename, this, lapDao, stintDao, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces)()
        }
        assertEquals(2, lapDao.getLapsByTrack(new).size)
        assertTrue(lapDao.getLapsByTrack(old).isEmpty())
        // The reload lists the new name and no longer lists the old one.
        assertTrue(new in screen.uniqueTracks.value && old !in screen.uniqueTracks.value)
        assertNull(trackToRename.value)
    }

    @Test
    fun pruneKeepsReferencesAndFastestLapsAndDropsUnnamedTracks() = job {
        val track = newTrack()
        // Laps 2 to 7 take 92 000 to 97 000 ms. The slowest, lap 7, is passed below as the
        // referenced lap.
        val laps = (2..7).map { lap(track, it, 90_000 + it * 1000, 6_000_000L + it) }
        val slowRef = laps.last()
        // Lap 1 is faster than all of them, but the test expects it to be removed.
        val outLap = lap(track, 1, 85_000, 6_000_000L)
        val unnamed = lap("Track ~1303m", 3, 39_000, 6_000_010L)
        // A file in the lap folder with no lap row pointing at it.
        val stray = File(saveTelemetryData("lap_stray.dat", ByteArray(10)))
        // The laps to judge are handed to prune through savedLaps, which is filled directly here
        // instead of by refreshData.
        val screen = Screen().apply { savedLaps.value = laps + outLap + unnamed }
        val showPruneConfirm = mutableStateOf(true)
        coroutineScope {
            pruneUnusedSavedLaps(
                lapDao, screen.savedLaps, setOf(slowRef.id), { 1f }, showPruneConfirm, this, stintDao, raceDao,
                screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces
            )
        }
        val kept = lapDao.getLapsByTrack(track).map { it.id }.toSet()
        // The three fastest (also the car's fastest) and the reference stay; the out-lap goes.
        assertEquals(laps.take(3).map { it.id }.toSet() + slowRef.id, kept)
        // The lap on the 'Track ~1303m' track is removed as well.
        assertNull(lapDao.getLapById(unnamed.id))
        assertFalse(stray.exists())
        // The fastest lap's file stays along with its row.
        assertTrue(File(laps.first().filePath).exists())
        assertFalse(showPruneConfirm.value)
    }

    @Test
    fun previousPatchAndUnreferencedClearUpsDeleteLapsAndFiles() = job {
        val track = newTrack()
        val old = lap(track, 2, 90_000, 1L)
        val ref = lap(track, 3, 91_000, 2L)
        val other = lap(track, 4, 92_000, 3L)
        val screen = Screen()
        val confirm = mutableStateOf(true)
        coroutineScope {
            // Deletes exactly the laps handed to it, rows and files, and closes the confirm
            // dialog.
            PreviousPatchLapsDeleter(listOf(old), lapDao, confirm, this, stintDao, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces)()
        }
        assertNull(lapDao.getLapById(old.id))
        assertFalse(File(old.filePath).exists())
        assertFalse(confirm.value)

        screen.savedLaps.value = listOf(ref, other)
        val showClear = mutableStateOf(true)
        coroutineScope {
            // Every lap in savedLaps outside the reference set is removed; the reference lap keeps
            // its row and file.
            clearUnreferencedLaps(lapDao, screen.savedLaps, setOf(ref.id), showClear, this, stintDao, raceDao, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces)
        }
        assertNotNull(lapDao.getLapById(ref.id))
        assertNull(lapDao.getLapById(other.id))
        assertTrue(File(ref.filePath).exists())
    }

    @Test
    fun raceSavesWithRolesUpdatesDeletesAndExportsItsOverviewImage() = job {
        val track = newTrack()
        // Two qualifying laps and four race laps, each set on its own stint id with no stint row
        // yet.
        val quali = (1..2).map { lap(track, it, 88_000, 7_000_000L + it * 90_000, stint = "q-$track") }
        val race = (1..4).map { lap(track, it, 92_000 + it, 8_000_000L + it * 90_000, stint = "r-$track") }
        val screen = Screen()
        refreshData(this, lapDao, stintDao, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces).join()
        val stints = screen.stints(track)
        val selected = mutableStateListOf(*stints.map { it.stintId }.toTypedArray())
        val selectionMode = mutableStateOf(true)
        val historySubView = mutableStateOf(0)
        coroutineScope {
            // Saves the race with every selected stint and gives each stint id its role.
            saveRaceWithStints(
                stints, "Sunday Race", 3, "good start", null, null, raceDao, selected,
                mapOf("q-$track" to "QUALI", "r-$track" to "RACE_STINT_1"), lapDao, stintDao, selectionMode, historySubView, this,
                screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces
            )
        }
        // After saving, the history switches to view 1 and the selection is emptied.
        assertEquals(1, historySubView.value)
        assertTrue(selected.isEmpty())
        val saved = screen.savedRaces.value.single { it.trackName == track }
        assertEquals("Sunday Race", saved.name)
        // Six laps: two from qualifying and four from the race stint.
        assertEquals(6, saved.totalLaps)
        // The race date is the earliest lap's date, which is the first qualifying lap.
        assertEquals(quali.first().date, saved.raceDate)
        val raceStints = screen.stints(track).filter { it.raceId == saved.id }
        assertEquals(setOf("QUALI", "RACE_STINT_1"), raceStints.map { it.stintRole }.toSet())

        val payload = buildRaceOverviewPayload(saved, raceStints, "", RaceShareFormat.IMAGE_ONLY)
        assertEquals(listOf("Qualifying", "Race Stint 1"), payload.stints.map { it.roleLabel })
        // Only the race stint's four laps count as race laps, not the two qualifying laps.
        assertEquals(4, payload.totalRaceLaps)
        assertEquals("Laps 1–4", payload.stints[1].lapRangeLabel)
        // Renders the overview image; the check below looks only at its first four bytes.
        val png = RaceOverviewImageExporter.exportRaceOverviewToPng(payload)!!
        assertEquals(listOf<Byte>(-119, 80, 78, 71), png.take(4))

        val edit = { v: String -> mutableStateOf(v) }
        val raceToEdit = mutableStateOf<SavedRaceEntity?>(saved)
        coroutineScope {
            // The fields are passed as editable states. The stored name is trimmed, and the finish
            // position and notes come back null.
            updateRaceInfoAndRefresh(raceDao, saved, edit(" Renamed "), edit(""), edit("P2"), edit("youtu.be/x"), edit(" "), raceToEdit, this, lapDao, stintDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces)
        }
        val updated = raceDao.getRaceById(saved.id)!!
        assertEquals("Renamed", updated.name)
        assertNull(updated.finishPosition)
        assertNull(updated.notes)
        assertEquals("youtu.be/x", updated.videoUrl)

        val raceToDelete = mutableStateOf<SavedRaceEntity?>(saved)
        coroutineScope {
            deleteRaceAndRefresh(stintDao, saved, raceDao, raceToDelete, this, lapDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces)
        }
        assertNull(raceDao.getRaceById(saved.id))
        // The stints stay, unlinked.
        assertTrue(screen.stints(track).all { it.isPersistent && it.raceId == null && it.stintRole == null })
    }

    @Test
    fun deletingAStintWithItsLapsOrUngroupingIt() = job {
        val track = newTrack()
        val kept = (1..2).map { lap(track, it, 90_000, 9_000_000L + it, stint = "keep-$track") }
        val gone = (3..4).map { lap(track, it, 90_000, 9_100_000L + it, stint = "gone-$track") }
        // Both stint ids get rows, so both groups are persistent.
        stintDao.insertOrUpdateStint(SavedStintEntity(id = "keep-$track"))
        stintDao.insertOrUpdateStint(SavedStintEntity(id = "gone-$track"))
        val screen = Screen()
        refreshData(this, lapDao, stintDao, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces).join()
        val stints = screen.stints(track).associateBy { it.stintId }

        val selected = mutableStateListOf("gone-$track")
        val stintToDelete = mutableStateOf<SavedStintGroup?>(stints["gone-$track"])
        coroutineScope {
            // Deletes the stint's laps and their files, then its row, and removes the stint from
            // the selection.
            deleteStintWithLaps(stints.getValue("gone-$track"), stintDao, selected, lapDao, stintToDelete, this, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces)
        }
        assertTrue(gone.all { lapDao.getLapById(it.id) == null && !File(it.filePath).exists() })
        assertNull(stintDao.getStintById("gone-$track"))
        assertTrue(selected.isEmpty())

        // Job() has no parent here, so the enclosing coroutineScope does not wait for this scope's
        // work. Its children are joined by hand below.
        val scope = CoroutineScope(coroutineContext + Job())
        // Ungroups the stint: the stint row goes, and the laps stay with no stint id.
        DeleteStintAction(scope, lapDao, stints.getValue("keep-$track"), stintDao, raceDao, screen.savedLaps, screen.uniqueTracks, screen.uniqueCars, screen.storageStats, screen.persistentStints, screen.savedRaces)()
        scope.coroutineContext[Job]!!.children.forEach { it.join() }
        assertNull(stintDao.getStintById("keep-$track"))
        assertTrue(kept.all { lapDao.getLapById(it.id)!!.stintUuid == null })
    }
}
