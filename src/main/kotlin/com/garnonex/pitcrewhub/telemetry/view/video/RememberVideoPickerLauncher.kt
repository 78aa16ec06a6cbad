/*
 * Keeps one VideoPickerLauncher across recompositions and builds a new one only when the
 * onVideoPicked callback instance changes.
 */
package com.garnonex.pitcrewhub.telemetry.view.video

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberVideoPickerLauncher(onVideoPicked: (path: String) -> Unit): VideoPickerLauncher {
    return remember(onVideoPicked) { VideoPickerLauncher(onVideoPicked) }
}
