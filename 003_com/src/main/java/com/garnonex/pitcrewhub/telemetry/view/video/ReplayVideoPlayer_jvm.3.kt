package com.garnonex.pitcrewhub.telemetry.view.video

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.math.round
import kotlin.time.TimeSource
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent

// Falls back to 17 ms (about 60 fps) when the frame rate is unknown or outside 10..120 fps.
private fun resolveVideoFrameDurationMs(mediaPlayer: MediaPlayer): Long =
    try {
        val videoTrack = mediaPlayer.media().info()?.videoTracks()?.firstOrNull()
        val numerator = videoTrack?.frameRate() ?: 0
        val denominator = videoTrack?.frameRateBase() ?: 0
        // A zero or negative numerator or base means the rate is unknown, and skipping it avoids
        // dividing by zero.
        if (numerator <= 0 || denominator <= 0) {
            17L
        } else {
            val fps = numerator.toDouble() / denominator.toDouble()
            if (fps !in 10.0..120.0) {
                17L
            } else {
                // Rounds, then clamps to the same bounds as the fps range. 30 fps gives 1000 / 30
                // = 33.3, so 33 ms; 120 fps gives 8 ms and 10 fps gives 100 ms.
                round(1000.0 / fps).toLong().coerceIn(8L, 100L)
            }
        }
    } catch (_: Exception) {
        17L
    }

/**
 * Uses H:MM:SS.t only when there is at least one hour, otherwise MM:SS.t. For example, 3_723_450
 * ms gives "1:02:03.4" and 65_400 ms gives "01:05.4".
 */
private fun formatMsToVideoTime(ms: Long): String {
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    // Tenths are truncated, so 1_999 ms shows ".9". A negative ms gives a negative remainder here,
    // which is clamped to 0, just as the seconds are.
    val tenths = ((ms % 1000) / 100).coerceAtLeast(0)

    return if (hours > 0) {
        String.format("%d:%02d:%02d.%d", hours, minutes, seconds, tenths)
    } else {
        String.format("%02d:%02d.%d", minutes, seconds, tenths)
    }
}

private fun makeComponentVisible(playerComponent: CallbackMediaPlayerComponent) {
    if (!playerComponent.isVisible) {
        playerComponent.isVisible = true
    }
}

private fun DisposableEffectScope.registerVideoListener(
    playerComponent: CallbackMediaPlayerComponent,
    isMuted: MutableState<Boolean>,
    volumePercent: MutableState<Int>,
    initialPauseTargetMsState: MutableState<Long?>,
    isVlcPlaying: MutableState<Boolean>,
    sliderTargetMs: MutableState<Float?>,
    lastReportedVlcTimeMsState: MutableState<Long>,
    lastReportedVlcMark: MutableState<TimeSource.Monotonic.ValueTimeMark>,
    vlcTimeMsState: MutableState<Long>,
    latestOnVideoTimeChanged: State<(Float) -> Unit>,
    vlcDurationMsState: MutableState<Long>,
    latestOnPlayPauseChanged: State<(Boolean) -> Unit>,
): DisposableEffectResult {
    val vlcEventListener = ReplayVideoPlayerListener(
        playerComponent,
        isMuted,
        volumePercent,
        initialPauseTargetMsState,
        isVlcPlaying,
        sliderTargetMs,
        lastReportedVlcTimeMsState,
        lastReportedVlcMark,
        vlcTimeMsState,
        latestOnVideoTimeChanged,
        vlcDurationMsState,
        latestOnPlayPauseChanged,
    )

    playerComponent.mediaPlayer().events().addMediaPlayerEventListener(vlcEventListener)
    // The listener is removed when the effect leaves, so it never outlives the scope that
    // registered it.
    return onDispose {
        playerComponent.mediaPlayer().events().removeMediaPlayerEventListener(vlcEventListener)
    }
}

private fun onSliderValueChange(
    sliderTargetMs: MutableState<Float?>,
    newValue: Float,
) {
    // This only records the drag target. The player is not touched until seekToSliderTarget runs.
    sliderTargetMs.value = newValue
}

private fun seekToSliderTarget(
    sliderTargetMs: MutableState<Float?>,
    playerComponent: CallbackMediaPlayerComponent,
    onVideoTimeChanged: (Float) -> Unit,
    vlcTimeMsState: MutableState<Long>,
    lastReportedVlcTimeMsState: MutableState<Long>,
    lastReportedVlcMark: MutableState<TimeSource.Monotonic.ValueTimeMark>,
) {
    sliderTargetMs.value?.let { targetMs ->
        try {
            val seekMs = targetMs.toLong()
            playerComponent.mediaPlayer().controls().setTime(seekMs)
            // The target becomes the last reported time with a fresh mark, so the time shown
            // starts from the seek point before VLC reports a new time.
            vlcTimeMsState.value = seekMs
            lastReportedVlcTimeMsState.value = seekMs
            lastReportedVlcMark.value = kotlin.time.TimeSource.Monotonic.markNow()
            // The callback takes seconds, while the slider works in milliseconds.
            onVideoTimeChanged(targetMs / 1000f)
        } catch (e: Exception) {
            println("Slider seek error: ${e.message}")
        }
        // The target is cleared even if the seek failed, so a stale drag value is never applied
        // again.
        sliderTargetMs.value = null
    }
}

private fun togglePlayPause(
    playerComponent: CallbackMediaPlayerComponent,
    isPlaying: Boolean,
    onPlayPauseChanged: (Boolean) -> Unit,
    isVlcPlaying: MutableState<Boolean>,
    initialPauseTargetMsState: MutableState<Long?>,
    isMuted: MutableState<Boolean>,
    volumePercent: MutableState<Int>,
) {
    try {
        val mediaPlayer = playerComponent.mediaPlayer()
        // Pausing leaves onPlayPauseChanged alone. Only starting VLC tells the other playback to
        // stop.
        if (mediaPlayer.status().isPlaying) {
            mediaPlayer.controls().setPause(true)
            isVlcPlaying.value = false
        } else {
            if (isPlaying) onPlayPauseChanged(false)
            // Starting playback clears any pending initial pause target.
            initialPauseTargetMsState.value = null

            // Mute and volume are reapplied before play so the audio matches the current controls.
            ensureAudioActive(mediaPlayer, isMuted.value, volumePercent.value)

            mediaPlayer.controls().play()
            isVlcPlaying.value = true
        }
    } catch (e: Exception) {
        println("VLC play/pause error: ${e.message}")
    }
}

private fun toggleMute(
    playerComponent: CallbackMediaPlayerComponent,
    isMuted: MutableState<Boolean>,
    volumePercent: MutableState<Int>,
) {
    // Toggles first, then applies the new value together with the current volume.
    isMuted.value = !isMuted.value
    val mediaPlayer = playerComponent.mediaPlayer()
    ensureAudioActive(mediaPlayer, isMuted.value, volumePercent.value)
}

private fun seekBackward10s(
    playerComponent: CallbackMediaPlayerComponent,
    onVideoTimeChanged: (Float) -> Unit,
    vlcTimeMsState: MutableState<Long>,
    lastReportedVlcTimeMsState: MutableState<Long>,
    lastReportedVlcMark: MutableState<TimeSource.Monotonic.ValueTimeMark>,
) {
    try {
        val currentMs = vlcTimeMsState.value
        // Clamped at the start, so at 4_000 ms a 10 s step lands on 0.
        val targetMs = (currentMs - 10_000L).coerceAtLeast(0L)
        playerComponent.mediaPlayer().controls().setTime(targetMs)
        vlcTimeMsState.value = targetMs
        lastReportedVlcTimeMsState.value = targetMs
        lastReportedVlcMark.value = kotlin.time.TimeSource.Monotonic.markNow()
        onVideoTimeChanged(targetMs / 1000f)
    } catch (e: Exception) {
        println(e.message)
    }
}

private fun seekBackward2s(
    playerComponent: CallbackMediaPlayerComponent,
    onVideoTimeChanged: (Float) -> Unit,
    vlcTimeMsState: MutableState<Long>,
    lastReportedVlcTimeMsState: MutableState<Long>,
    lastReportedVlcMark: MutableState<TimeSource.Monotonic.ValueTimeMark>,
) {
    try {
        val currentMs = vlcTimeMsState.value
        val targetMs = (currentMs - 2_000L).coerceAtLeast(0L)
        playerComponent.mediaPlayer().controls().setTime(targetMs)
        vlcTimeMsState.value = targetMs
        lastReportedVlcTimeMsState.value = targetMs
        lastReportedVlcMark.value = kotlin.time.TimeSource.Monotonic.markNow()
        onVideoTimeChanged(targetMs / 1000f)
    } catch (e: Exception) {
        println(e.message)
    }
}

private fun seekForward2s(
    playerComponent: CallbackMediaPlayerComponent,
    onVideoTimeChanged: (Float) -> Unit,
    vlcDurationMsState: MutableState<Long>,
    vlcTimeMsState: MutableState<Long>,
    lastReportedVlcTimeMsState: MutableState<Long>,
    lastReportedVlcMark: MutableState<TimeSource.Monotonic.ValueTimeMark>,
) {
    try {
        val durationMs = vlcDurationMsState.value
        val currentMs = vlcTimeMsState.value
        // A duration of zero or less means it is unknown, so the forward seek has no upper clamp.
        val upperBound = if (durationMs > 0L) durationMs else Long.MAX_VALUE
        val targetMs = (currentMs + 2_000L).coerceAtMost(upperBound)
        playerComponent.mediaPlayer().controls().setTime(targetMs)
        vlcTimeMsState.value = targetMs
        lastReportedVlcTimeMsState.value = targetMs
        lastReportedVlcMark.value = kotlin.time.TimeSource.Monotonic.markNow()
        onVideoTimeChanged(targetMs / 1000f)
    } catch (e: Exception) {
        println(e.message)
    }
}

private fun seekForward10s(
    playerComponent: CallbackMediaPlayerComponent,
    onVideoTimeChanged: (Float) -> Unit,
    vlcDurationMsState: MutableState<Long>,
    vlcTimeMsState: MutableState<Long>,
    lastReportedVlcTimeMsState: MutableState<Long>,
    lastReportedVlcMark: MutableState<TimeSource.Monotonic.ValueTimeMark>,
) {
    try {
        val durationMs = vlcDurationMsState.value
        val currentMs = vlcTimeMsState.value
        val upperBound = if (durationMs > 0L) durationMs else Long.MAX_VALUE
        val targetMs = (currentMs + 10_000L).coerceAtMost(upperBound)
        playerComponent.mediaPlayer().controls().setTime(targetMs)
        vlcTimeMsState.value = targetMs
        lastReportedVlcTimeMsState.value = targetMs
        lastReportedVlcMark.value = kotlin.time.TimeSource.Monotonic.markNow()
        onVideoTimeChanged(targetMs / 1000f)
    } catch (e: Exception) {
        println(e.message)
    }
}
