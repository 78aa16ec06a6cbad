/*
 * Tests UpdateCheckerService against the version data served by stubs.AccountStub, and the rule
 * shouldOfferUpdate applies to decide when the dialog appears. Tests change latestVersion or
 * minRequiredVersion on the stub. restore puts both back after every test, so the tests do not
 * depend on their order.
 */
package com.garnonex.pitcrewhub

import com.garnonex.pitcrewhub.about.model.AboutMetadata
import com.garnonex.pitcrewhub.update.service.UpdateCheckResult
import com.garnonex.pitcrewhub.update.service.UpdateCheckerService
import com.garnonex.pitcrewhub.update.view.shouldOfferUpdate
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import stubs.AccountStub
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The update check against the stand-in's version.json, and when its dialog is offered. */
class UpdateCheckTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            System.setProperty("user.home", File("target/test-home").absolutePath)
            runCatching { stubs.startStubServer(System.getenv("PITCREWHUB_SERVER").substringAfterLast(':').toInt()) }
        }
    }

    @AfterEach
    fun restore() {
        AccountStub.latestVersion = "4.1.0"
        AccountStub.minRequiredVersion = null
    }

    private fun check() = runBlocking { UpdateCheckerService.checkForUpdates(AboutMetadata.SEMANTIC_VERSION) }

    @Test
    fun `a newer version is offered until the user chooses Later for it`() = runBlocking {
        // The dismissal persists in the settings store across runs, so a patch number taken from
        // nanoTime, such as 4.2.537, is unlikely to match a version dismissed before.
        AccountStub.latestVersion = "4.2.${System.nanoTime() % 1000}"
        val result = assertIs<UpdateCheckResult.UpdateAvailable>(check())
        assertFalse(result.isMandatory)
        assertEquals("https://updates.example/download/linux", result.downloadUrl)
        assertTrue(shouldOfferUpdate(result, askedByUser = false))
        SettingsManager.setLastDismissedUpdateVersion(AccountStub.latestVersion)
        assertFalse(shouldOfferUpdate(result, askedByUser = false))
        assertTrue(shouldOfferUpdate(result, askedByUser = true))
    }

    @Test
    fun `an update below the minimum required version is mandatory and offered even when dismissed`() = runBlocking {
        // The installed version is below 4.0.1, so the available update becomes mandatory.
        AccountStub.minRequiredVersion = "4.0.1"
        val result = assertIs<UpdateCheckResult.UpdateAvailable>(check())
        assertTrue(result.isMandatory)
        SettingsManager.setLastDismissedUpdateVersion(AccountStub.latestVersion)
        assertTrue(shouldOfferUpdate(result, askedByUser = false))
    }

    @Test
    fun `the same version is up to date`() {
        // When the stub's latest version equals the installed one, the result is UpToDate rather
        // than an update.
        AccountStub.latestVersion = AboutMetadata.SEMANTIC_VERSION
        assertEquals(UpdateCheckResult.UpToDate, check())
    }
}
