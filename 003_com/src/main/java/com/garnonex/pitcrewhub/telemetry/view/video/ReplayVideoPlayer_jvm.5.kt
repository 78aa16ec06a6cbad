package com.garnonex.pitcrewhub.telemetry.view.video

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlin.time.TimeSource

// Replay video player for the JVM target; its playback state lives in remembered, delegated state slots.
@Composable
fun ReplayVideoPlayer(
    videoSource: String,
    isPlaying: Boolean,
    playbackSpeed: Float,
    currentVideoTimeSeconds: Float,
    onVideoTimeChanged: (Float) -> Unit,
    onPlayPauseChanged: (Boolean) -> Unit,
    onSetAsLapStart: (Float) -> Unit,
    isOverlayActive: Boolean,
    modifier: Modifier
) {

    // Player time in ms, starting at 0 until the player reports a time.
    var vlcTimeMs by remember { mutableStateOf(0L) }

    // Last player time that was reported, and the moment it was reported.
    var lastReportedVlcTimeMs by remember { mutableStateOf(0L) }
    // A monotonic mark is unaffected by wall-clock changes, so the time elapsed since the last
    // report can be measured reliably.
    var lastReportedVlcMark by remember { mutableStateOf(TimeSource.Monotonic.markNow()) }

    // VLC duration in ms.
    var vlcDurationMs by remember { mutableStateOf(0L) }

    // Cached playing state of the player.
    var isVlcPlaying by remember { mutableStateOf(false) }

    // Cached playback rate of the player.
    var vlcPlaybackRate by remember { mutableStateOf(1f) }

    // The time we're dragging the slider to, or null while not dragging.
    var sliderTargetMs by remember { mutableStateOf<Float?>(null) }

    // Muting is a separate flag, so volumePercent keeps its value while muted.
    var isMuted by remember { mutableStateOf(false) }
    var volumePercent by remember { mutableStateOf(100) }

    // When non-null, the player still has to pause and seek to this time after the first frame.
    var initialPauseTargetMs by remember { mutableStateOf<Long?>((currentVideoTimeSeconds * 1000f).toLong()) }

    // Communicate the current playback time back so that other players can react.
    val latestOnVideoTimeChanged by rememberUpdatedState(onVideoTimeChanged)
    // rememberUpdatedState lets long-running effects call the newest callbacks without restarting
    // when the caller passes new lambdas.
    val latestOnPlayPauseChanged by rememberUpdatedState(onPlayPauseChanged)
}
