/*
 * Tests cloud laps and Discord sharing through the same view actions the screens call, against the
 * test server. signIn switches between two AccountStub accounts to check ownership and sharing
 * rights. LapsStore is emptied before each test, so quota counts and search results start at zero.
 * Lap files are built from ConsoleCar's 344-byte packets; savedLap writes one through
 * saveTelemetryData and inserts its row into the app database. Screen holds the state that
 * uploadSavedLap updates. The Discord tests check the posts recorded by DiscordLapShareStub and
 * the share-target ranking kept by SettingsManager.
 */
package com.garnonex.pitcrewhub.telemetry.view

import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import com.garnonex.pitcrewhub.saveTelemetryData
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.StorageStats
import androidx.compose.ui.platform.UriHandler
import androidx.compose.runtime.mutableStateOf
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.discord.ShareRaceOverviewPayload
import com.garnonex.pitcrewhub.discord.ShareRaceStintEntry
import com.garnonex.pitcrewhub.discord.recordDiscordShareTarget
import com.garnonex.pitcrewhub.saveSession
import com.garnonex.pitcrewhub.telemetry.api.CloudTelemetryApiClient
import com.garnonex.pitcrewhub.telemetry.api.DuplicateLapException
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto
import com.garnonex.pitcrewhub.telemetry.protocol.loadLapDataFromFile
import java.io.File
import java.util.Base64
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import stubs.AccountStub
import stubs.ConsoleCar
import stubs.DiscordLapShareStub
import stubs.LapsStore
import stubs.StubLapsData
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Cloud laps (upload, share, import, delete, friends) and Discord text sharing, against the stand-in server. */
class CloudLapsJobsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            System.setProperty("user.home", File("target/test-home").absolutePath)
            // One JVM runs every test class: the server may already be up.
            runCatching { stubs.startStubServer(System.getenv("PITCREWHUB_SERVER").substringAfterLast(':').toInt()) }
        }
    }

    private val driver = AccountStub.accounts[0]
    private val friend = AccountStub.accounts[1]

    @BeforeEach
    fun emptyCloud() = LapsStore.update { StubLapsData() }

    private fun signIn(account: AccountStub.Account) = runBlocking {
        // The session carries a token issued for the account, with its username, global name and
        // Discord id.
        saveSession(AccountStub.issueToken(account), account.username, "", account.globalName, account.discordId)
    }

    /** A recorded lap file of the console stand-in's loop: [packets] decrypted 344-byte packets. */
    private fun lapFile(packets: Int = 40, carId: Int = 1234): ByteArray {
        // Packets are written back to back, so 40 packets make 40 × 344 = 13 760 bytes. That size
        // matches fileSize in savedLap and the file size in the Discord post check.
        val car = ConsoleCar(carId)
        val file = ByteArray(344 * packets)
        for (i in 0 until packets) {
            car.step(0.5)
            car.packet(344, i).copyInto(file, i * 344)
        }
        return file
    }

    /**
     * uploadLap returns a Result, and callers use getOrThrow to get the new lap id. 83_456 ms is
     * the lap time that the download test shows as 1:23.456.
     */
    private suspend fun upload(file: ByteArray = lapFile(), uuid: String? = null) = CloudTelemetryApiClient.uploadLap(
        trackId = 26, carId = 1234, lapTimeMs = 83_456, payload = Base64.getEncoder().encodeToString(file),
        trackName = "Stand-in Loop", carName = "Stand-in Car", lapNumber = 3, sharedUuid = uuid,
        tireType = "RS", comment = "clean lap", videoUrl = null
    )

    /** The saved laps screen's state holders, as uploadSavedLap refreshes them. */
    private class Screen {
        val lapDao = getAppDatabase().savedLapDao()
        val stintDao = getAppDatabase().savedStintDao()
        val raceDao = getAppDatabase().savedRaceDao()
        val savedLaps = mutableStateOf<List<SavedLapEntity>>(emptyList())
        val storageStats = mutableStateOf(StorageStats(0L, 0L, 0L, ""))
        val isUploading = mutableStateOf(false)
        val uploadError = mutableStateOf<String?>(null)
        val uploadedLapId = mutableStateOf<String?>(null)
        private val uriHandler = object : UriHandler { override fun openUri(uri: String) = Unit }

        suspend fun share(scope: CoroutineScope, lap: SavedLapEntity, tyre: String? = "RS") {
            // Both results are cleared first, so a test sees only the outcome of this call.
            uploadError.value = null
            uploadedLapId.value = null
            // The comment " clean lap " is passed padded, and the first test finds it stored and
            // uploaded as "clean lap".
            uploadSavedLap(
                uriHandler, lap, isUploading, uploadError, mutableStateOf(" clean lap "), mutableStateOf("youtu.be/abc"), mutableStateOf(tyre),
                lapDao, stintDao, scope, raceDao, savedLaps, mutableStateOf(emptyList()), mutableStateOf(emptyList()), storageStats,
                mutableStateOf(emptyList()), mutableStateOf(emptyList()), uploadedLapId
            )
        }
    }

    /** A saved lap of the console stand-in's loop, with its lap file. */
    private suspend fun savedLap(carId: Int = 1234): SavedLapEntity {
        val path = saveTelemetryData("lap_cloud_${System.nanoTime()}.dat", lapFile(carId = carId))
        val lap = SavedLapEntity(date = System.currentTimeMillis(), carId = carId, carName = "Stand-in Car", trackLengthMeters = 1303f,
            trackName = "Stand-in Loop", lapTimeMillis = 83_456, bestLapTimeMillis = 83_456, filePath = path, fileSize = 13_760, lapNumber = 3)
        // insertLap returns the new row id, which is copied into the entity so later lookups by id
        // find the row.
        return lap.copy(id = getAppDatabase().savedLapDao().insertLap(lap))
    }

    @Test
    fun `a saved lap uploads with its tyre, comment and video, and keeps its shared uuid, and again it answers 409 with the same id`() = runBlocking {
        signIn(driver)
        val screen = Screen()
        val lap = savedLap()
        // coroutineScope returns only after every job uploadSavedLap launched in it has finished,
        // so the state can be checked at once.
        coroutineScope { screen.share(this, lap) }
        val id = screen.uploadedLapId.value!!
        val stored = screen.lapDao.getLapById(lap.id)!!
        val cloud = CloudTelemetryApiClient.searchLaps().single()
        assertEquals(id, cloud.id)
        assertEquals(stored.sharedUuid, cloud.sharedUuid)
        assertEquals(listOf("RS", "clean lap", "youtu.be/abc"), listOf(cloud.tireType, cloud.comment, cloud.videoUrl))
        assertEquals(100f, cloud.fuelCapacity)
        assertEquals("clean lap", stored.shareComment)
        assertEquals("youtu.be/abc", stored.youtubeUrl)
        assertTrue(Base64.getDecoder().decode(LapsStore.data.laps.single().payload).contentEquals(File(lap.filePath).readBytes()))

        // Sharing the stored row again, which now has a sharedUuid, gives back the same cloud id
        // with no error, and the cloud still holds one lap.
        coroutineScope { screen.share(this, stored) }
        assertEquals(id, screen.uploadedLapId.value)
        assertNull(screen.uploadError.value)
        assertEquals(1, CloudTelemetryApiClient.searchLaps().size)
    }

    @Test
    fun `the 31st lap is over the quota, and a lap without its file is not sent`() = runBlocking {
        signIn(driver)
        // Thirty uploads fill the quota before the screen tries a 31st.
        repeat(30) { upload(lapFile(carId = 2000 + it)).getOrThrow() }
        val screen = Screen()
        coroutineScope { screen.share(this, savedLap()) }
        assertEquals("Cloud quota reached: 30/30 shared laps. Delete a shared lap to make room.", screen.uploadError.value)
        assertNull(screen.uploadedLapId.value)

        // Appending ".missing" points the row at a file that doesn't exist, so the upload stops at
        // reading the file.
        val gone = savedLap().let { it.copy(filePath = it.filePath + ".missing") }
        coroutineScope { screen.share(this, gone) }
        assertEquals("Failed to read lap data file from disk.", screen.uploadError.value)
        // isUploading is reset to false after the failed read as well.
        assertFalse(screen.isUploading.value)
    }

    @Test
    fun `own shared laps are listed, their video link edited, restored to the library and deleted from the cloud`() = runBlocking {
        signIn(driver)
        val screen = Screen()
        val lap = savedLap()
        coroutineScope { screen.share(this, lap) }
        val shared = mutableStateOf<List<TelemetryLapDto>>(emptyList())
        loadOwnSharedLaps(shared)
        val cloudLap = shared.value.single()
        val message = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)

        // savedLaps is loaded from the DAO before the edit so the local row holding this lap is in
        // it.
        screen.savedLaps.value = screen.lapDao.getAllLaps()
        val editing = mutableStateOf<TelemetryLapDto?>(cloudLap)
        // UpdateSharedLapVideoUrl is built and then invoked. It updates the cloud list and the
        // local row, sets the message, and clears editing.
        UpdateSharedLapVideoUrl(cloudLap, mutableStateOf("https://youtu.be/new"), screen.lapDao, shared, screen.savedLaps, message,
            editing, error, mutableStateOf(true))()
        assertEquals("Video / replay link updated on shared lap!", message.value)
        assertEquals("https://youtu.be/new", shared.value.single().videoUrl)
        assertEquals("https://youtu.be/new", screen.lapDao.getLapById(lap.id)!!.youtubeUrl)
        assertNull(editing.value)

        // downloading holds the cloud id while the download runs and is null once it finishes.
        val downloading = mutableStateOf<String?>(cloudLap.id)
        handleDownloadCloudLap(shared.value.single(), screen.lapDao, screen.savedLaps, message, error, downloading)
        val restored = screen.savedLaps.value.single { it.filePath.contains("shared_lap_") }
        assertEquals(cloudLap.sharedUuid, restored.sharedUuid)
        assertEquals(40, loadLapDataFromFile(restored).size)
        assertNull(downloading.value)

        val localMatch = screen.lapDao.getLapById(lap.id)
        // Deleting with the local match also clears that row's sharedUuid. The message reports the
        // quota back at 0/30.
        SharedLapDeleter(shared.value.single(), localMatch, screen.lapDao, screen.savedLaps, shared, message, error, mutableStateOf(true), mutableStateOf(cloudLap))()
        assertEquals("Lap removed from cloud. Quota replenished: 0/30.", message.value)
        assertNull(screen.lapDao.getLapById(lap.id)!!.sharedUuid)
        assertTrue(CloudTelemetryApiClient.searchLaps().isEmpty())
    }

    @Test
    fun `a lap is shared with a friend found by search, who then finds it`() = runBlocking {
        signIn(driver)
        val lapId = upload().getOrThrow()

        val results = mutableStateOf<List<UserSearchDto>>(emptyList())
        // The search text "second" finds only the friend account.
        searchUsersInto("second", results, mutableStateOf(true))
        assertEquals(listOf(friend.discordId), results.value.map { it.discordId })
        val friends = mutableStateOf<List<UserSearchDto>>(emptyList())
        addFriendAndReload(results.value.single(), friends)
        assertEquals(listOf(friend.globalName), friends.value.map { it.globalName })

        val success = mutableStateOf<Boolean?>(null)
        val error = mutableStateOf<String?>(null)
        // No channel is picked and the true flag is set, so the lap is shared with ALL_FRIENDS and
        // with each friend in the list, giving the two asserted targets.
        shareLapToTargets(lapId, mutableStateOf(emptySet()), mutableStateOf(true), friends, success, error, mutableStateOf(true))
        assertEquals(true, success.value, error.value)
        assertEquals(setOf("ALL_FRIENDS", friend.discordId), CloudTelemetryApiClient.getLapShares(lapId).toSet())

        signIn(friend)
        assertEquals(listOf(lapId), CloudTelemetryApiClient.searchLaps().map { it.id })
        // The friend can't change the driver's shares.
        val denied = CloudTelemetryApiClient.shareLapDetailed(lapId, emptyList())
        assertEquals("Permission denied to share laps.", denied.exceptionOrNull()?.message)
    }

    @Test
    fun `a shared lap is imported as a lap file and a saved lap that replays`() = runBlocking {
        signIn(driver)
        val file = lapFile()
        val lapId = upload(file).getOrThrow()
        CloudTelemetryApiClient.shareLapDetailed(lapId, listOf(friend.discordId)).getOrThrow()

        signIn(friend)
        val lap = CloudTelemetryApiClient.searchLaps().single()
        val error = mutableStateOf<String?>(null)
        val success = mutableStateOf<String?>(null)
        coroutineScope { LapDownloadAction(this, lap, error, success, mutableStateOf(emptyList())).invoke() }
        assertNull(error.value)
        // 83_456 ms is shown as 1:23.456 in the success message.
        assertEquals("Lap 1:23.456 (Stand-in Car) downloaded and imported successfully!", success.value)

        val saved = getAppDatabase().savedLapDao().getAllLaps().first { it.filePath.contains("imported_lap_") }
        assertEquals("Stand-in Loop", saved.trackName)
        assertEquals(83_456, saved.lapTimeMillis)
        assertEquals(driver.globalName, saved.uploaderName)
        assertEquals("RS", saved.tireType)
        assertEquals("clean lap", saved.shareComment)
        assertTrue(File(saved.filePath).readBytes().contentEquals(file))
        assertEquals(40, loadLapDataFromFile(saved).size)
    }

    @Test
    fun `a failed download shows its error and no success, and a lap gone from the cloud leaves the results`() = runBlocking {
        signIn(driver)
        val lapId = upload().getOrThrow()
        val lap = CloudTelemetryApiClient.searchLaps().single()
        val results = mutableStateOf(listOf(DisplayableCloudLap(lap, "Stand-in Loop", "Stand-in Car")))

        signIn(friend)
        val error = mutableStateOf<String?>(null)
        val success = mutableStateOf<String?>("Downloaded earlier lap")
        // The lap was never shared with the friend, so the download fails with the server's 403.
        // The earlier success message is cleared.
        coroutineScope { LapDownloadAction(this, lap, error, success, results).invoke() }
        assertEquals("Download failed: Server returned HTTP 403", error.value)
        assertNull(success.value)

        signIn(driver)
        assertTrue(CloudTelemetryApiClient.deleteLap(lapId))
        // Once the lap is deleted, the action reports "Lap not available" and removes the lap from
        // results.
        coroutineScope { LapDownloadAction(this, lap, error, success, results).invoke() }
        assertEquals("Lap not available", error.value)
        assertTrue(results.value.isEmpty())
    }

    @Test
    fun `an own lap is deleted from the search results, and only its uploader may delete it`() = runBlocking {
        signIn(driver)
        upload().getOrThrow()
        val results = mutableStateOf(CloudTelemetryApiClient.searchLaps().map { DisplayableCloudLap(it, "Stand-in Loop", "Stand-in Car") })
        val lap = results.value.single()

        signIn(friend)
        var message: String? = null
        // The first and fourth callbacks both set message, so either a success or a failure text
        // ends up in it.
        deleteLapFromSearch(lap, { message = it }, { results.value = it }, { results.value }, { message = it }, {})
        assertEquals("Failed to delete lap.", message)
        assertEquals(1, results.value.size)

        signIn(driver)
        deleteLapFromSearch(lap, { message = it }, { results.value = it }, { results.value }, { message = it }, {})
        assertEquals("Lap deleted successfully!", message)
        assertTrue(results.value.isEmpty())
        assertTrue(CloudTelemetryApiClient.searchLaps().isEmpty())
    }

    @Test
    fun `Discord favourites come most used first, then most recently used`() = runBlocking {
        SettingsManager.clearDiscordShareTargets()
        recordDiscordShareTarget("g1", "Crew", "c1", "general")
        // c2 is used 3 times, c1 twice and c3 twice. c1 ties with c3 but was used last, so the
        // order is c2, c1, c3.
        repeat(3) { recordDiscordShareTarget("g1", "Crew", "c2", "laps") }
        repeat(2) { recordDiscordShareTarget("g1", "Crew", "c3", "races") }
        recordDiscordShareTarget("g1", "Crew", "c1", "general")
        assertEquals(listOf("c2", "c1", "c3"), SettingsManager.topDiscordShareTargetsFlow.first().map { it.channelId })
        assertEquals("c2", SettingsManager.getTopDiscordShareTargets(1).single().channelId)
    }

    @Test
    fun `a saved lap is posted to a Discord channel with its lap file`() = runBlocking {
        signIn(driver)
        val lap = savedLap()
        // The post text uses the lap time in ms and the 1303 m track length from the saved row,
        // and the attached file is the 40 × 344-byte lap file.
        assertTrue(shareLapToDiscord(lap, "300000000000000002"))
        val post = DiscordLapShareStub.posts.last()
        assertEquals(DiscordLapShareStub.Post("lap", "300000000000000002", "Stand-in Loop, Stand-in Car, lap 83456 ms, 1303 m", 40 * 344), post)
    }

    @Test
    fun `a race overview is shared to a Discord channel as an image card`() = runBlocking {
        signIn(driver)
        val stint = ShareRaceStintEntry("Stint 1", false, "Laps 1-10", 10, "RM", totalTime = "14:02.100", avgLapTime = "1:24.210", bestLapTime = "1:23.456")
        var result: Boolean? = null
        // The payload is built from the channel id passed in. Even in IMAGE_ONLY format the
        // recorded post text begins with the event name and track, and an image file is attached.
        shareRaceOverviewToDiscord({ channelId ->
            ShareRaceOverviewPayload(channelId, "Stand-in Driver", "Sunday Cup", "Stand-in Loop", "Stand-in Car", "2026-12-13",
                totalRaceLaps = 10, totalElapsedTime = "14:02.100", avgPace = "1:24.210", bestRaceLap = "1:23.456",
                strategySummary = "1 stint", stints = listOf(stint))
        }, "300000000000000001", { result = it }, mutableStateOf(RaceShareFormat.IMAGE_ONLY))
        assertEquals(true, result)
        val post = DiscordLapShareStub.posts.last()
        assertEquals("300000000000000001", post.channelId)
        assertTrue(post.text.startsWith("Sunday Cup at Stand-in Loop"), post.text)
        assertTrue(post.fileBytes > 0)
    }
}
