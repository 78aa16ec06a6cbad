/*
 * Tests that SettingsManager reads back what it saves, that helper functions writing into its
 * DataStore agree with its readers, and that switching the language changes I18n's text. All tests
 * share one DataStore under a scratch user.home, so each test sets the values it asserts before
 * reading them.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.preferences.core.edit
import com.garnonex.pitcrewhub.i18n.AppLanguage
import com.garnonex.pitcrewhub.i18n.I18n
import com.garnonex.pitcrewhub.i18n.StringKey
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SettingsManagerTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun scratchHome() {
            // ~/.pitcrewhub goes to a scratch folder; the DataStore is made on first use.
            if (!System.getProperty("user.home").contains("pitcrewhub-test")) {
                System.setProperty("user.home", Files.createTempDirectory("pitcrewhub-test").toString())
            }
        }
    }

    @Test
    fun settingSavedIsReadBack() = runBlocking {
        SettingsManager.savePlaystationIp("127.0.0.1")
        SettingsManager.saveMeasurementSystem(MeasurementSystem.IMPERIAL)
        assertEquals("127.0.0.1", SettingsManager.playstationIpFlow.first())
        assertEquals(MeasurementSystem.IMPERIAL, SettingsManager.getMeasurementSystem())
    }

    @Test
    fun languageSavedByTheHelperIsReadBackBySettingsManager() = runBlocking {
        // This is the helper saveAppLanguage, which writes into preferences being edited, not
        // SettingsManager's own method. The read-back checks that both use the same key and value.
        SettingsManager.dataStore.edit { saveAppLanguage(it, AppLanguage.PORTUGUESE_BRAZIL) }
        assertEquals(AppLanguage.PORTUGUESE_BRAZIL, SettingsManager.getAppLanguage())
        // Saving SYSTEM removes the key instead of storing a value, and the flow then reports
        // SYSTEM for the missing key.
        SettingsManager.saveAppLanguage(AppLanguage.SYSTEM)
        assertNull(SettingsManager.dataStore.data.first()[SettingsManager.APP_LANGUAGE_KEY])
        assertEquals(AppLanguage.SYSTEM, SettingsManager.appLanguageFlow.first())
    }

    @Test
    fun languageSwitchChangesTranslatedText() = runBlocking {
        SettingsManager.saveAppLanguage(AppLanguage.PORTUGUESE_BRAZIL)
        assertEquals("Configurações", I18n.get(StringKey.NAV_SETTINGS))
        SettingsManager.saveAppLanguage(AppLanguage.FRENCH)
        assertEquals("Paramètres", I18n.get(StringKey.NAV_SETTINGS))
        SettingsManager.saveAppLanguage(AppLanguage.ENGLISH)
        assertEquals("Settings", I18n.get(StringKey.NAV_SETTINGS))
    }

    @Test
    fun replayLayoutSavedByTheHelperIsReadBack() = runBlocking {
        SettingsManager.dataStore.edit { saveReplayLayout(it, listOf("tires", "gear")) }
        assertEquals(listOf("tires", "gear"), SettingsManager.replayLayoutFlow.first())
    }

    @Test
    fun discordVoiceDelayReadersShareOneDefault() = runBlocking {
        // With the key removed, both readers fall back to their defaults, and those two defaults
        // must be the same value.
        SettingsManager.dataStore.edit { it.remove(SettingsManager.DISCORD_VOICE_DELAY_KEY) }
        assertEquals(SettingsManager.getDiscordVoiceDelayMs(), loadDiscordVoiceDelayMs())
        // The delay is saved in seconds and read back in milliseconds, so 1.5 gives 1500.
        SettingsManager.saveDiscordVoiceDelay(1.5f)
        assertEquals(1500L, loadDiscordVoiceDelayMs())
        assertEquals(1500L, SettingsManager.getDiscordVoiceDelayMs())
    }
}
