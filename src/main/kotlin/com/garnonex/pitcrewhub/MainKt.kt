@file:JvmName("MainKt")

package com.garnonex.pitcrewhub

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

import java.awt.Dimension
import java.awt.Frame
import java.time.ZoneId
import java.util.TimeZone

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

import org.jetbrains.compose.resources.painterResource

import fendedex.composeapp.generated.resources.Res
import fendedex.composeapp.generated.resources.gt_league_hub_logo

fun main() {
    // 1. Record the OS timezone before the JVM default is overridden to Amsterdam below.
    DesktopTimeSettings.originalZoneId = ZoneId.systemDefault()

    // 2. Lock the JVM default timezone to Europe/Amsterdam now that originalZoneId is captured.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"))

    // Only log errors through Kermit on desktop builds.
    Logger.setMinSeverity(Severity.Error)

    // Release desktop-specific resources on JVM exit.
    Runtime.getRuntime().addShutdownHook(Thread {
        // Exceptions are swallowed so a failing release cannot abort the shutdown hook;
        // runBlocking holds JVM exit until the release finishes.
        try { runBlocking { disconnectAndCleanupDiscordVoice() } } catch (_: Exception) {}
    })

    // The empty default avoids a null os.name; then neither isMac nor isWindows is true.
    val os = System.getProperty("os.name", "").lowercase()
    val isMac = os.contains("mac")
    val isWindows = os.contains("win")

    // Blocks until the stored setting is read, so the initial placement is known before the window
    // is composed.
    val startFullscreen = runBlocking { SettingsManager.desktopStartFullscreenFlow.first() }

    application {
        DesktopAppExitHandler.exitHandler = {
            runBlocking { disconnectAndCleanupDiscordVoice() }
            exitApplication()
        }

        val initialPlacement = if (startFullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating
        val windowState = rememberWindowState(
            placement = initialPlacement,
            width = 1280.dp,
            height = 840.dp
        )

        val logo = painterResource(Res.drawable.gt_league_hub_logo)

        // Undecorated only when starting fullscreen on a non-macOS system.
        val undecorated = !isMac && startFullscreen

        Window(
            onCloseRequest = {
                DesktopAppExitHandler.exitHandler?.invoke() ?: run {
                    // Only reached when no exit handler is set; the handler assigned above
                    // normally takes the close path.
                    runBlocking { disconnectAndCleanupDiscordVoice() }
                    exitApplication()
                }
            },
            state = windowState,
            title = "Pit Crew Hub",
            icon = logo,
            undecorated = undecorated,
            resizable = true,
            onKeyEvent = { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.F11) {
                    windowState.placement = if (windowState.placement == WindowPlacement.Fullscreen)
                        WindowPlacement.Floating else WindowPlacement.Fullscreen
                    // Returning true consumes F11 so it is not passed on to the content.
                    true
                } else false
            }
        ) {
            // Enforce a minimum size while not in fullscreen.
            if (windowState.placement != WindowPlacement.Fullscreen) {
                // Reading placement here re-applies the minimum size after F11 leaves fullscreen.
                window.minimumSize = Dimension(1280, 840)
            }

            // On Windows, maximize the window once when starting fullscreen.
            if (isWindows && startFullscreen) {
                // Keyed on Unit, so the maximize runs once when this content enters composition,
                // not on every recomposition.
                LaunchedEffect(Unit) {
                    try { window.extendedState = Frame.MAXIMIZED_BOTH } catch (_: Exception) {}
                }
            }

            // Content can call this lambda to pull the window back to the front and regain focus.
            CompositionLocalProvider(LocalFocusReclaimer provides {
                try {
                    // 1. Move the AWT window to the front
                    window.toFront()
                    
                    // 2. Request AWT focus for the window
                    window.requestFocus()
                    
                    // 3. On macOS, additionally ask System Events to bring the java process to the front
                    val os = System.getProperty("os.name").lowercase()
                    if (os.contains("mac")) {
                        Runtime.getRuntime().exec(arrayOf(
                            "osascript", 
                            "-e", 
                            "tell application \"System Events\" to set frontmost of process \"java\" to true"
                        ))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }) {
                App()
            }
        }
    }
}
