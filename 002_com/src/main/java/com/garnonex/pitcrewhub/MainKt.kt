/*
 * Starts the desktop app by saving the system time zone before overriding the JVM default,
 * limiting logging, and registering a shutdown hook that cleans up Discord voice. The fullscreen
 * setting is read once, blocking, before the Compose application starts, so the first window
 * placement can use it. Inside the application, a shared exit handler and the window's close
 * action both clean up Discord voice before exiting.
 */
@file:JvmName("MainKt")

package com.garnonex.pitcrewhub

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.painterResource
import fendedex.composeapp.generated.resources.Res
import fendedex.composeapp.generated.resources.gt_league_hub_logo

fun main() {
    // Remember the system time zone, then run the app on Europe/Amsterdam time
    DesktopTimeSettings.originalZoneId = ZoneId.systemDefault()
    // ZoneId.systemDefault and TimeZone both read this JVM-wide default afterwards, so the
    // original zone must be saved before this call.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"))

    // Only log errors
    Logger.setMinSeverity(Severity.Error)
    
    // Clean up Discord voice when the JVM shuts down
    Runtime.getRuntime().addShutdownHook(Thread {
        // Exceptions are caught so that a failed cleanup does not escape the shutdown hook.
        try {
            runBlocking {
                disconnectAndCleanupDiscordVoice()
            }
        } catch (e: Exception) {
            // Ignore shutdown errors
        }
    })

    // Read the start fullscreen setting before launching the window
    val startFullscreen = runBlocking { SettingsManager.desktopStartFullscreenFlow.first() }

    application {
        DesktopAppExitHandler.exitHandler = {
            runBlocking {
                disconnectAndCleanupDiscordVoice()
            }
            exitApplication()
        }

        val windowState = rememberWindowState(
            placement = if (startFullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating,
            width = 1280.dp,
            height = 840.dp
        )

        val appLogo = painterResource(Res.drawable.gt_league_hub_logo)

        // Prefers the handler set above; if it is null, the fallback branch does the same cleanup
        // and exit itself.
        val closeApp = {
            val exitHandler = DesktopAppExitHandler.exitHandler
            if (exitHandler != null) {
                exitHandler()
            } else {
                runBlocking {
                    disconnectAndCleanupDiscordVoice()
                }
                exitApplication()
            }
        }

        Window(
            onCloseRequest = closeApp,
            state = windowState,
            title = "Pit Crew Hub",
            icon = appLogo,
            resizable = true
        ) {
            App()
        }
    }
}
