/*
 * Tests the account flows against the stubs package's server: Discord sign-in, log out, and
 * Patreon linking with and without a Discord session. Every URI the app would open goes to
 * uriHandler, which records it in opened instead of launching a browser, so tests can inspect the
 * authorize URLs. signIn runs startDiscordAuthentication to completion and returns the saved
 * session token, which the later steps of a test use as their Discord session.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.UriHandler
import com.garnonex.pitcrewhub.about.view.linkPatreon
import com.garnonex.pitcrewhub.patreon.api.PatreonApiClient
import com.garnonex.pitcrewhub.patreon.model.PatreonStatus
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Discord sign-in, log out and Patreon linking, against the stand-in server. */
class AccountJobsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            // Pointing user.home at target/test-home keeps the session and settings these tests
            // write out of the real home folder.
            System.setProperty("user.home", File("target/test-home").absolutePath)
            // One JVM runs every test class: the server may already be up.
            runCatching { stubs.startStubServer(System.getenv("PITCREWHUB_SERVER").substringAfterLast(':').toInt()) }
        }
    }

    private val opened = mutableListOf<String>()
    private val uriHandler = object : UriHandler {
        override fun openUri(uri: String) { opened += uri }
    }

    /**
     * runBlocking waits until startDiscordAuthentication returns, and the !! then fails the test
     * if no token was stored in sessionToken.
     */
    private fun signIn(): String = runBlocking {
        val sessionToken = mutableStateOf<String?>(null)
        val showVoiceLink = mutableStateOf(false)
        startDiscordAuthentication(uriHandler, mutableStateOf(false), mutableStateOf(0), sessionToken, showVoiceLink, mutableStateOf<Job?>(null))
        sessionToken.value!!
    }

    @Test
    fun `Discord sign-in opens the authorize URL with the saved state, then saves the approved session`() = runBlocking {
        val token = signIn()
        assertTrue(opened.single().startsWith("https://discord.com/oauth2/authorize?"))
        // The URL has to end with the value stored under oauth_state, so the state sent to Discord
        // matches the state kept for the reply.
        assertTrue(opened.single().endsWith("&state=" + dataStore.data.first()[androidx.datastore.preferences.core.stringPreferencesKey("oauth_state")]))
        assertEquals(token, readSessionToken())
        assertEquals(stubs.AccountStub.USERNAME, readSavedUsername())
        assertEquals(stubs.AccountStub.DISCORD_ID, readSavedDiscordId())
    }

    @Test
    fun `log out clears the Discord session as well as the game-stats login and shows Auth`() = runBlocking {
        signIn()
        val sony = com.garnonex.pitcrewhub.auth.SonyAuthService()
        // This stores a game-stats login that expires an hour from now, so checkExistingSession
        // reports false only if log out actively clears it.
        sony.saveRawCredentials("3477001", "tok-ace-7f3a", System.currentTimeMillis() / 1000 + 3600)
        val screen: MutableState<AppScreen> = mutableStateOf(AppScreen.Home)
        logoutSony(sony, screen)
        assertEquals(AppScreen.Auth, screen.value)
        assertNull(readSessionToken())
        assertFalse(sony.checkExistingSession())
    }

    @Test
    fun `Patreon linking connects the account, which is not a patron`() = runBlocking {
        val token = signIn()
        val status = mutableStateOf(PatreonStatus())
        val isLinking = mutableStateOf(false)
        val needsLogin = mutableStateOf(false)
        linkPatreon(uriHandler, needsLogin, isLinking, status)
        assertTrue(opened.last().startsWith("https://www.patreon.com/oauth2/authorize?"))
        assertTrue(status.value.connected)
        assertFalse(status.value.isPatron)
        assertFalse(isLinking.value)
        val profile = PatreonApiClient.fetchPatreonProfile(token)
        assertTrue(profile.connected)
        assertFalse(profile.isPatron)
    }

    @Test
    fun `Patreon linking without a Discord session only asks to sign in`() = runBlocking {
        // A guest session replaces the Discord one, so linkPatreon must set needsLogin and open no
        // URL at all.
        saveGuestSession("Guest")
        val needsLogin = mutableStateOf(false)
        linkPatreon(uriHandler, needsLogin, mutableStateOf(false), mutableStateOf(PatreonStatus()))
        assertTrue(needsLogin.value)
        assertTrue(opened.isEmpty())
    }
}
