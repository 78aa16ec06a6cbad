package com.garnonex.pitcrewhub.telemetry.view.video

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.time.TimeSource
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent

@Suppress("CyclomaticComplexMethod", "ReturnCount")
private fun stepBackward(
    playerComponent: CallbackMediaPlayerComponent,
    onVideoTimeChanged: (Float) -> Unit,
    isVlcPlaying: MutableState<Boolean>,
    vlcTimeMs: MutableState<Long>,
        lastReportedVlcTimeMs: MutableState<Long>,
        lastReportedVlcMark: MutableState<TimeSource.Monotonic.ValueTimeMark>,
) {
    // Player errors are printed and swallowed, and any state already written before the error
    // remains.
    try {
        val mediaPlayer = playerComponent.mediaPlayer()
        // Pause first so that running playback cannot move the time away from the computed
        // position.
        mediaPlayer.controls().setPause(true)
        writeIsVlcPlaying(isVlcPlaying, false)

        val frameDurationMs = resolveVideoFrameDurationMs(mediaPlayer)
        // Step back from the stored time, never going below zero. For example, 20 ms minus a 40 ms
        // frame gives 0.
        val steppedMs = (readVlcTimeMs(vlcTimeMs) - frameDurationMs).coerceAtLeast(0L)

        mediaPlayer.controls().setTime(steppedMs)
        writeVlcTimeMs(vlcTimeMs, steppedMs)
        // The last reported time and its mark are reset together with vlcTimeMs so all three
        // describe the same position.
        writeLastReportedVlcTimeMs(lastReportedVlcTimeMs, steppedMs)
            writeLastReportedVlcMark(lastReportedVlcMark, TimeSource.Monotonic.markNow())
        // The callback takes seconds, so 1500 ms is reported as 1.5.
        onVideoTimeChanged(steppedMs / 1000f)
    } catch (e: Exception) {
        println(e.message)
    }
}

private fun stepForward(
    playerComponent: CallbackMediaPlayerComponent,
    onVideoTimeChanged: (Float) -> Unit,
    isVlcPlaying: MutableState<Boolean>,
    vlcTimeMs: MutableState<Long>,
        vlcDurationMs: MutableState<Long>,
        lastReportedVlcTimeMs: MutableState<Long>,
        lastReportedVlcMark: MutableState<TimeSource.Monotonic.ValueTimeMark>,
) {
    try {
        val mediaPlayer = playerComponent.mediaPlayer()
        mediaPlayer.controls().setPause(true)
        writeIsVlcPlaying(isVlcPlaying, false)

        // The player moves one frame by itself here, so the stored time below is computed rather
        // than read back from the player.
        mediaPlayer.controls().nextFrame()

        val frameDurationMs = resolveVideoFrameDurationMs(mediaPlayer)
        val durationMs = readVlcDurationMs(vlcDurationMs)
        val currentMs = readVlcTimeMs(vlcTimeMs)
        // Advance the stored time by one frame, capped at the duration only when it is known
        // (above zero). For example, 1000 ms plus a 40 ms frame gives 1040 ms, or 1020 ms if the
        // duration is 1020 ms.
        val nextMs = (currentMs + frameDurationMs).coerceAtMost(if (durationMs > 0L) durationMs else Long.MAX_VALUE)

        writeVlcTimeMs(vlcTimeMs, nextMs)
        writeLastReportedVlcTimeMs(lastReportedVlcTimeMs, nextMs)
            writeLastReportedVlcMark(lastReportedVlcMark, TimeSource.Monotonic.markNow())
        onVideoTimeChanged(nextMs / 1000f)
    } catch (e: Exception) {
        println(e.message)
    }
}

private fun setPlaybackRate(
    rate: Float,
    playerComponent: CallbackMediaPlayerComponent,
    vlcPlaybackRate: MutableState<Float>,
    isMuted: MutableState<Boolean>,
    volumePercent: MutableState<Int>,
    isVlcPlaying: MutableState<Boolean>,
) {
    // The rate is stored before the player call, so it is kept even if the player throws.
    writeVlcPlaybackRate(vlcPlaybackRate, rate)

    try {
        val mediaPlayer = playerComponent.mediaPlayer()
        mediaPlayer.controls().setRate(rate)

        // Changing the rate also resumes a paused player.
        if (!mediaPlayer.status().isPlaying()) {
            // Audio settings are applied before play, so resumed playback uses the current mute
            // and volume.
            ensureAudioActive(mediaPlayer, readIsMuted(isMuted), readVolumePercent(volumePercent))
            mediaPlayer.controls().play()
            writeIsVlcPlaying(isVlcPlaying, true)
        }
    } catch (e: Exception) {
        println(e.message)
    }
}

@Composable
private fun playPauseIcon(isVlcPlaying: MutableState<Boolean>) {
    Icon(
        imageVector = if (readIsVlcPlaying(isVlcPlaying)) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = if (readIsVlcPlaying(isVlcPlaying)) "Pause Video" else "Play Video",
        modifier = Modifier.size(16.dp),
        tint = Color.White,
    )
}

@Composable
private fun muteIcon(isMuted: MutableState<Boolean>) {
    Icon(
        imageVector = if (readIsMuted(isMuted)) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
        contentDescription = if (readIsMuted(isMuted)) "Unmute Video Audio" else "Mute Video Audio",
        modifier = Modifier.size(15.dp),
        tint = if (readIsMuted(isMuted)) Color(0xFFF87171) else Color(0xFF38BDF8),
    )
}

private fun setLapStart(
    playerComponent: CallbackMediaPlayerComponent,
    onSetAsLapStart: ((Long) -> Unit)?,
    vlcTimeMs: MutableState<Long>,
) {
    val mediaPlayer = playerComponent.mediaPlayer()
    // A negative player time is treated as unavailable, and the stored time is used instead.
    val lapStartTimeMs = mediaPlayer.status().time()
        .takeIf { it >= 0L }
        ?: readVlcTimeMs(vlcTimeMs)

    // With no callback, nothing is recorded.
    onSetAsLapStart?.invoke(lapStartTimeMs)
}

private fun readIsInitializingVlc(isInitializingVlc: MutableState<Boolean>): Boolean = isInitializingVlc.value

private fun writeIsInitializingVlc(
    isInitializingVlc: MutableState<Boolean>,
    value: Boolean,
) {
    isInitializingVlc.value = value
}

private fun readIsVlcAvailable(isVlcAvailable: MutableState<Boolean>): Boolean = isVlcAvailable.value

private fun writeIsVlcAvailable(
    isVlcAvailable: MutableState<Boolean>,
    value: Boolean,
) {
    isVlcAvailable.value = value
}

private fun readInitializedComponent(initializedComponent: MutableState<CallbackMediaPlayerComponent?>): CallbackMediaPlayerComponent? =
    initializedComponent.value

private fun writeInitializedComponent(
    initializedComponent: MutableState<CallbackMediaPlayerComponent?>,
    value: CallbackMediaPlayerComponent,
) {
    initializedComponent.value = value
}
