package com.garnonex.pitcrewhub

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import co.touchlab.kermit.Logger

/**
 * The platform's URI handler, except that on a machine with no browser to open (no xdg-open on
 * Linux) the address is logged instead of the caller failing, so a sign-in still polls.
 */
@Composable
fun rememberBrowserUriHandler(): UriHandler {
    val platformHandler = LocalUriHandler.current
    return remember(platformHandler) {
        object : UriHandler {
            override fun openUri(uri: String) {
                try {
                    platformHandler.openUri(uri)
                } catch (e: Exception) {
                    Logger.withTag("UriHandler").e(e) { "No browser could open $uri" }
                }
            }
        }
    }
}
