/*
 * Tests which screen AppContentBody picks after its start-up session check. It composes the body
 * headless and renders frames until the shared screen state leaves CheckingSession. The second
 * argument, a callback, counts Pro checks, so tests can assert none for a guest, two for an
 * accepted session and one before a rejected token falls back to Auth. A rejected token must also
 * be cleared from storage. The many other arguments are fresh state holders with default values.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.datastore.preferences.core.edit
import com.garnonex.pitcrewhub.data.PlayerProfileEntity
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.league.service.LeagueApiService
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService
import com.garnonex.pitcrewhub.telemetry.protocol.GT7TelemetryService
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The start: AppContentBody's session check picks the first screen from what sign-in stored.
 */
class StartScreenTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun scratchHome() {
            if (!System.getProperty("user.home").contains("pitcrewhub-test")) {
                System.setProperty("user.home", Files.createTempDirectory("pitcrewhub-test").toString())
            }
            // The stored session is checked against the stand-in; one JVM runs every test class.
            runCatching { stubs.startStubServer(System.getenv("PITCREWHUB_SERVER").substringAfterLast(':').toInt()) }
        }
    }

    /** Composes the app body headless until the session check leaves CheckingSession (and [until] holds). */
    private fun startScreen(until: (AppScreen, Int) -> Boolean = { _, _ -> true }): Pair<AppScreen, Int> {
        // AppContentBody replaces this CheckingSession value once its check finishes, and the loop
        // below watches for that change.
        val screen = mutableStateOf(AppScreen.CheckingSession)
        var proChecks = 0
        // A set console address: the telemetry service never searches the network.
        val telemetry = GT7TelemetryService("127.0.0.1")
        val scene = ImageComposeScene(1280, 840) {
            // The scope is created inside composition, so whatever AppContentBody launches with it
            // is cancelled when the scene closes.
            val scope = androidx.compose.runtime.rememberCoroutineScope()
            AppContentBody(
                scope, { proChecks++ }, telemetry, telemetry.status.let { androidx.compose.runtime.remember { mutableStateOf(it.value) } },
                SonyAuthService(), screen, mutableStateOf(false), mutableStateOf(false), mutableStateOf(false),
                mutableStateOf(false), {}, mutableStateOf(false), DriverManagementService(SonyAuthService()), {},
                mutableStateOf<List<PlayerProfileEntity>>(emptyList()),
                mutableStateOf<String?>(null), mutableStateOf(false), mutableStateOf<String?>(null), mutableStateOf<String?>(null),
                mutableStateOf(AppScreen.Home), mutableStateOf(false), mutableStateOf<SavedLapEntity?>(null),
                mutableStateOf<SavedLapEntity?>(null), mutableStateOf<SavedLapEntity?>(null), LeagueApiService(),
                mutableStateOf<Long?>(null), mutableStateOf(false), mutableStateOf<String?>(null), mutableStateOf<String?>(null),
                mutableStateOf<String?>(null), mutableStateOf<String?>(null), mutableStateOf(false)
            )
        }
        try {
            val start = System.nanoTime()
            // Ten seconds at most. If the screen never leaves CheckingSession, that value is
            // returned and the test's equality check fails.
            while (System.nanoTime() - start < 10_000_000_000L) {
                scene.render(System.nanoTime() - start)
                Thread.sleep(20)
                // until lets a test wait past the first screen change, for example for the second
                // Pro check or for the fallback to Auth.
                if (screen.value != AppScreen.CheckingSession && until(screen.value, proChecks)) {
                    // a few more frames, so the check's follow-up launch has run
                    repeat(10) { scene.render(System.nanoTime() - start); Thread.sleep(20) }
                    break
                }
            }
        } finally {
            scene.close()
            telemetry.stopListening()
        }
        return screen.value to proChecks
    }

    @Test
    fun firstRunOpensAuth() {
        runBlocking { clearSession() }
        assertEquals(AppScreen.Auth, startScreen().first)
    }

    @Test
    fun storedGuestOpensHomeWithoutProCheck() {
        runBlocking { clearSession(); saveGuestSession("Guest") }
        // Home to 0: a guest reaches Home and never triggers a Pro check.
        assertEquals(AppScreen.Home to 0, startScreen())
    }

    @Test
    fun storedSessionOpensHomeAndChecksPro() {
        runBlocking { clearSession(); saveSession(stubs.AccountStub.issueToken(), "racer", "", null, null) }
        // the second pro check comes once the stand-in has accepted the session
        val (screen, proChecks) = startScreen { _, checks -> checks == 2 }
        assertEquals(AppScreen.Home, screen)
        assertEquals(2, proChecks)
    }

    @Test
    fun rejectedSessionIsClearedAndFallsBackToAuth() {
        runBlocking { clearSession(); saveSession("token-the-server-never-issued", "racer", "", null, null) }
        // Exactly one Pro check runs before the rejected token sends the screen to Auth.
        assertEquals(AppScreen.Auth to 1, startScreen { screen, _ -> screen == AppScreen.Auth })
        assertEquals(null, runBlocking { readSessionToken() })
    }

    @Test
    fun blankTokenFallsBackToAuth() {
        // An empty stored token is treated like no session at all.
        runBlocking { clearSession(); dataStore.edit { it[SESSION_TOKEN_KEY] = "" } }
        assertEquals(AppScreen.Auth, startScreen().first)
    }
}
