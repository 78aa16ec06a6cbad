/*
 * Applies appTypography through MaterialTheme around AppContent and declares optional callback
 * locals that composables below it can read.
 */
package com.garnonex.pitcrewhub

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.garnonex.pitcrewhub.theme.appTypography

/**
 * This defaults to null, so readers must check for a provider before invoking the navigation
 * callback.
 */
val LocalNavigateToHome = staticCompositionLocalOf<(() -> Unit)?> { null }

/** Triggers a focus reclamation request, if one is provided. */
val LocalFocusReclaimer = staticCompositionLocalOf<(() -> Unit)?> { null }

@Composable
fun App() {
    MaterialTheme(typography = appTypography) {
        AppContent()
    }
}
