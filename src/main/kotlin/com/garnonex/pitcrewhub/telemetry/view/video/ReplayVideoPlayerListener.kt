/*
 * Bridges VLC player events into Compose state shared with the replay view. When media becomes
 * ready or starts playing, audio is re-applied with the current mute and volume values through the
 * factory's submit queue. A pending initial pause target is used once: the player seeks to it,
 * pauses and clears the playing flag. Time updates are published only while neither a slider
 * target nor an initial pause target is set, and each is stored with a monotonic mark. Pause, stop
 * and finish clear the playing flag, and finish also notifies the play/pause callback.
 */
package com.garnonex.pitcrewhub.telemetry.view.video

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.time.TimeSource
import kotlin.time.TimeSource.Monotonic.ValueTimeMark
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent

/**
 * VLC media player event listener that coordinates audio initialization and synchronized stream playback.
 */
class ReplayVideoPlayerListener(
    private val playerComponent: CallbackMediaPlayerComponent,
    private val isMutedDelegate: MutableState<Boolean>,
    private val volumePercentDelegate: MutableState<Int>,
    private val initialPauseTargetMsDelegate: MutableState<Long?>,
    private val isVlcPlayingDelegate: MutableState<Boolean>,
    private val sliderTargetMsDelegate: MutableState<Float?>,
    private val lastReportedVlcTimeMsDelegate: MutableState<Long>,
    private val lastReportedVlcMarkDelegate: MutableState<ValueTimeMark>,
    private val vlcTimeMsDelegate: MutableState<Long>,
    private val latestOnVideoTimeChangedDelegate: State<(Float) -> Unit>,
    private val vlcDurationMsDelegate: MutableState<Long>,
    private val latestOnPlayPauseChangedDelegate: State<(Boolean) -> Unit>
) : MediaPlayerEventAdapter() {

    override fun mediaPlayerReady(mediaPlayer: MediaPlayer) {
        // Player calls are submitted to the factory rather than made here, because vlcj event
        // callbacks run on a native thread that must not call back into the player.
        playerComponent.mediaPlayerFactory().submit {
            ensureAudioActive(
                mediaPlayer,
                isMutedDelegate.value,
                volumePercentDelegate.value
            )
            val target = initialPauseTargetMsDelegate.value
            if (target != null) {
                // The target is cleared before seeking, so playing will not seek to it a second
                // time and timeChanged resumes publishing.
                initialPauseTargetMsDelegate.value = null
                mediaPlayer.controls().setTime(target)
                mediaPlayer.controls().setPause(true)
                isVlcPlayingDelegate.value = false
            }
        }
    }

    override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
        // Example: while the slider target holds 42000f, a reported 41500 ms is ignored, so the
        // slider target stays in control.
        if (sliderTargetMsDelegate.value == null && initialPauseTargetMsDelegate.value == null) {
            lastReportedVlcTimeMsDelegate.value = newTime
            lastReportedVlcMarkDelegate.value = TimeSource.Monotonic.markNow()
            vlcTimeMsDelegate.value = newTime
            // The callback takes seconds, so 41500 ms is passed as 41.5f.
            latestOnVideoTimeChangedDelegate.value(newTime / 1000f)
        }
    }

    override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) {
        // Lengths of 0 or -1 are skipped, so they never overwrite a duration that was stored
        // earlier.
        if (newLength > 0) {
            vlcDurationMsDelegate.value = newLength
        }
    }

    override fun playing(mediaPlayer: MediaPlayer) {
        val target = initialPauseTargetMsDelegate.value
        if (target != null) {
            initialPauseTargetMsDelegate.value = null
            playerComponent.mediaPlayerFactory().submit {
                ensureAudioActive(
                    mediaPlayer,
                    isMutedDelegate.value,
                    volumePercentDelegate.value
                )
                mediaPlayer.controls().setTime(target)
                mediaPlayer.controls().setPause(true)
                isVlcPlayingDelegate.value = false
            }
        } else {
            // The mark restarts at resume, so time measured from it leaves out the paused
            // interval.
            lastReportedVlcMarkDelegate.value = TimeSource.Monotonic.markNow()
            isVlcPlayingDelegate.value = true
            playerComponent.mediaPlayerFactory().submit {
                ensureAudioActive(
                    mediaPlayer,
                    isMutedDelegate.value,
                    volumePercentDelegate.value
                )
            }
        }
    }

    override fun paused(mediaPlayer: MediaPlayer) {
        isVlcPlayingDelegate.value = false
    }

    override fun stopped(mediaPlayer: MediaPlayer) {
        isVlcPlayingDelegate.value = false
    }

    override fun finished(mediaPlayer: MediaPlayer) {
        isVlcPlayingDelegate.value = false
        // Only finish notifies the callback; pause and stop change just the flag.
        latestOnPlayPauseChangedDelegate.value(false)
    }
}
