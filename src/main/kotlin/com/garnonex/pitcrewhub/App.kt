package com.garnonex.pitcrewhub

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalUriHandler

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

import com.garnonex.pitcrewhub.i18n.LocalAppLanguage
import com.garnonex.pitcrewhub.theme.getAppTypography

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Composition local that provides a function to navigate back to the Home tab.
 * It is null when no navigation handler has been provided.
 */
val LocalNavigateToHome = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * Composition local that provides a function to reclaim keyboard focus back to the root.
 * It is null when no focus handler has been provided.
 */
val LocalFocusReclaimer = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * True for the test group: a server tester, or with the test-group features or dev mode switched on.
 */
val LocalIsInTestGroup = staticCompositionLocalOf { false }

@Preview
@Composable
fun App() {
    // Only let Kermit log errors
    remember { Logger.setMinSeverity(Severity.Error) }
    val typography = getAppTypography()
    val appLanguageFlow = SettingsManager.appLanguageFlow
    // Read once and remembered so recomposition does not query settings again. This is the value
    // shown until the flow first emits.
    val initial = remember { SettingsManager.getAppLanguage() }
    val appLanguage by appLanguageFlow.collectAsState(initial)

    // Children that read LocalAppLanguage recompose with each new language the flow emits.
    CompositionLocalProvider(LocalAppLanguage provides appLanguage, LocalUriHandler provides rememberBrowserUriHandler()) {
        // The content is the compiled singleton lambda, so App.kt declares no capture-free composable
        // lambda of its own (ComposableSingletons.kt holds that class name).
        MaterialTheme(typography = typography, content = appContent)
    }
}
