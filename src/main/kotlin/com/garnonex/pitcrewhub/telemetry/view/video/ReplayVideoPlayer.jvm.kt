/*
 * Plays a replay video through vlcj's CallbackMediaPlayerComponent inside a Compose desktop card
 * and keeps it in step with an outer telemetry clock. ReplayVideoPlayer builds the component on
 * the IO dispatcher and shows a loading card meanwhile. It then shows a fallback card when VLC is
 * unavailable, or the player card with an embedded Swing video surface and controls. Position
 * flows both ways: the outer isPlaying, playbackSpeed and currentVideoTimeSeconds drive VLC
 * through launched effects, while a per-frame loop extrapolates VLC's position and reports it back
 * in seconds. Shared MutableState holders (time, last report anchor, play flag, drag target,
 * parked start position, mute, volume and rate) go to the event listener and to the seek, step,
 * mute and rate helpers. Each seek writes the player first and then resets the anchor, so
 * extrapolation restarts from the new position.
 */
package com.garnonex.pitcrewhub.telemetry.view.video

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.io.File
import java.net.URI
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.remember
import androidx.compose.ui.awt.SwingPanel
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import kotlin.math.abs
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.math.round
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.SliderDefaults
import androidx.compose.ui.text.font.FontFamily

// Card content of the replay player's fallback: a centred message that the VLC
// engine is missing, a button that opens the VLC download page, and, when the
// local replay file exists, a button that opens that file externally.
@Composable
private fun ColumnScope.ReplayVideoPlayerContent(
    cleanLocalPath: String,
) {
    // Fills the card and centres a column capped at 440 dp, so the notice stays a readable width
    // on wide cards.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // Children are spaced 12 dp apart and centred horizontally, so the icon, heading, text and
        // button row stack as one centred block.
        Column(
            modifier = Modifier.widthIn(max = 440.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.VideocamOff,
                contentDescription = "VLC Not Found",
                tint = Color(0xFFF59E0B),
                modifier = Modifier.size(48.dp)
            )
            Text(
                text = "VLC Media Engine Required",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp
            )
            Text(
                text = "PitCrewHub uses the open-source VLC engine for fast, hardware-accelerated desktop video synchronization. Please install VLC to enable integrated video playback.",
                color = Color.LightGray,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )

            // The download button is always present. The second button appears only when the
            // cleaned path names a file that exists on disk at composition time.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The click goes to the system browser rather than to VLC, so this button works
                // even though the media engine failed to load.
                Button(
                    onClick = {
                        try {
                            // Desktop.browse throws where browsing is unsupported or no browser
                            // can be launched. The catch below only prints the message, so the
                            // click then has no visible effect.
                            Desktop.getDesktop().browse(URI.create("https://www.videolan.org/vlc/"))
                        } catch (e: Exception) {
                            println("Failed to open VLC download website: ${e.message}")
                        }
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE11D48)),
                    shape = RoundedCornerShape(6.dp),
                    content = downloadVlcButtonContent
                )
                
                // A new File is built and exists() is queried on every recomposition of this
                // content, so the open button tracks the file's presence as of the latest
                // recomposition.
                val localFile = File(cleanLocalPath)
                if (localFile.exists()) {
                    // The outlined style and blue border keep this secondary to the filled
                    // download button beside it.
                    OutlinedButton(
                        onClick = {
                            try {
                                // Desktop.open hands the file to whatever application the
                                // operating system associates with its type. Failures are printed
                                // and otherwise ignored.
                                Desktop.getDesktop().open(localFile)
                            } catch (e: Exception) {
                                println("Failed to open external file: ${e.message}")
                            }
                        },
                        border = BorderStroke(1.dp, Color(0xFF38BDF8)),
                        shape = RoundedCornerShape(6.dp),
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                        content = openInSystemPlayerButtonContent
                    )
                }
            }
        }
    }
}

// Shows the VLC component in a Swing panel or, while the overlay is active, a paused notice.
@Composable
private fun VlcVideoSurface(
    playerComponent: CallbackMediaPlayerComponent,
    isOverlayActive: Boolean,
    modifier: Modifier = Modifier
) {
    // The Swing branch and the paused-notice branch are exclusive. Switching between them on each
    // change of isOverlayActive removes or re-adds the SwingPanel in composition.
    if (!isOverlayActive) {
        // Remembered per component, the factory hands SwingPanel the existing component instead of
        // creating one. The same VLC surface is reused, and it is made visible when it is
        // attached.
        val componentFactory = remember(playerComponent) { { playerComponent.apply { setVisible(true) } } }
        // The update callback forces visibility back on. This undoes the setVisible(false) that
        // the overlay branch applies during composition.
        val onUpdate = remember { { component: CallbackMediaPlayerComponent -> component.setVisible(true) } }

        SwingPanel(
            factory = componentFactory,
            modifier = modifier,
            update = onUpdate
        )
    } else {
        // The heavyweight Swing component would paint over the overlay, so hide it
        playerComponent.setVisible(false)

        // While the overlay is shown, this icon and label take the video area's place. The hidden
        // Swing component keeps its VLC state; only its painting stops.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.Videocam,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Color(0xFF38BDF8).copy(alpha = 0.6f)
            )
            Text(
                text = "Video Paused",
                color = Color.LightGray,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Applies mute and volume to VLC and, when needed, selects an audio track. Callers use it before
 * every play so sound is not lost after loads or rate changes. Exceptions from vlcj are printed
 * and swallowed, so the caller continues either way.
 */
internal fun ensureAudioActive(
    mediaPlayer: MediaPlayer,
    isMuted: Boolean,
    volumePercent: Int
) {
    try {
        // Mute is set explicitly rather than toggled, so calling this repeatedly with the same
        // arguments leaves VLC in the same state.
        mediaPlayer.audio().setMute(isMuted)
        // Volume is clamped to 0..150 and forced to 0 when muted. Example: a stored 180 unmuted
        // gives setVolume(150); any value muted gives setVolume(0) alongside setMute(true).
        mediaPlayer.audio().setVolume(if (isMuted) 0 else volumePercent.coerceIn(0, 150))

        // trackDescriptions may return null, which the size check below treats like a list with
        // too few entries.
        val tracks = mediaPlayer.audio().trackDescriptions()
        // Track selection only runs with two or more descriptions. With zero or one entry the
        // current track is left alone.
        if (tracks != null && tracks.size > 1) {
            val currentTrack = mediaPlayer.audio().track()
            // A current track id of 0 or below counts as no audio track selected. Example: ids -1
            // and 1 with current track -1 lead to selecting track 1.
            if (currentTrack <= 0) {
                // Only ids above 0 are eligible. If none qualifies, the track stays as it is and
                // only mute and volume were applied.
                val firstValidTrack = tracks.firstOrNull { it.id() > 0 }
                if (firstValidTrack != null) {
                    mediaPlayer.audio().setTrack(firstValidTrack.id())
                }
            }
        }
    } catch (e: Exception) {
        // Failures here never reach the caller, so play and rate calls that follow still run.
        println("VLC audio activation error: ${e.message}")
    }
}

// Plays a replay video through VLC, keeping playback, time and volume state in sync and drawing its card.
@Composable
fun ReplayVideoPlayer(
    videoSource: String,
    isPlaying: Boolean,
    playbackSpeed: Float,
    currentVideoTimeSeconds: Float,
    onVideoTimeChanged: (Float) -> Unit,
    onPlayPauseChanged: (Boolean) -> Unit,
    onSetAsLapStart: ((Long) -> Unit)?,
    isOverlayActive: Boolean,
    modifier: Modifier
) {
    val cleanLocalPath = remember(videoSource) {
        // Only the exact lowercase prefix is recognised; other forms fall through to the trim
        // branch and keep their scheme text.
        if (videoSource.startsWith("file://")) {
            videoSource.removePrefix("file://")
        } else {
            videoSource.trim()
        }
    }

    // These three holders choose the card: loading while isInitializingVlc is true, then the
    // fallback or the player depending on the other two.
    val isInitializingVlc = remember { mutableStateOf(true) }
    val isVlcAvailable = remember { mutableStateOf(false) }
    val initializedComponent = remember { mutableStateOf<CallbackMediaPlayerComponent?>(null) }

    // Load the VLC native components on the IO dispatcher, off the UI thread.
    LaunchedEffect(Unit) {
        isInitializingVlc.value = true
        // Keyed on Unit, the load runs once each time this composable enters composition. The
        // result is destructured into an availability flag and a component that may be null.
        val (available, createdComponent) = withContext(Dispatchers.IO) {
            createReplayPlayerComponent()
        }
        // The holders are written after withContext returns, back on the composition's coroutine
        // context. Recomposition therefore picks the results up on the UI side.
        isVlcAvailable.value = available
        initializedComponent.value = createdComponent
        // The loading flag is cleared last, so by the time the loading card goes away both the
        // availability flag and the component are already set.
        isInitializingVlc.value = false
    }

    // The early return keeps every remember and effect below out of composition until loading
    // ends. The media load and sync effects therefore first run with a finished component.
    if (isInitializingVlc.value) {
        Card(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(
                    width = 1.dp,
                    color = Color(0xFF334155),
                    shape = RoundedCornerShape(12.dp)
                ),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF0F172A)
            ),
            content = loadingVideoEngineContent
        )
        return
    }

    // Read once into a local so the null check below smart-casts it for all later uses in this
    // composition.
    val playerComponent = initializedComponent.value

    // Either condition alone sends to the fallback: a false flag even with a component, or a null
    // component even with the flag set.
    if (!isVlcAvailable.value || playerComponent == null) {
        // Fallback screen shown when VLC could not be loaded
        Card(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(
                    width = 1.dp,
                    color = Color(0xFF334155),
                    shape = RoundedCornerShape(12.dp)
                ),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF0F172A)
            )
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    color = Color(0xFF232B3E),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp)
                ) {
                    Text(
                        text = "VLC LIBRARY UNAVAILABLE",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF94A3B8),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Please install VLC Desktop Player to enable native high-performance video analysis.",
                    fontSize = 11.sp,
                    color = Color(0xFF64748B),
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Shows the cleaned path, not the raw videoSource, so what is shown is exactly
                // what the open button and VLC would use.
                Text(
                    text = "Path loaded: $cleanLocalPath",
                    fontSize = 10.sp,
                    color = Color(0xFF475569),
                    textAlign = TextAlign.Center
                )
            }
            // Drawn after the column inside the card's ColumnScope. The fallback card therefore
            // shows the notice first, then the download and open buttons below it.
            ReplayVideoPlayerContent(cleanLocalPath)
        }
        return
    }

    // VLC options passed with every play call. They set caching in ms for file, network and live
    // inputs, allow any hardware decoder, enable faster decoding with loop-filter skipping and an
    // automatic thread count, and turn on audio time-stretching so pitch holds at rates other than
    // 1x.
    val vlcMediaOptions = remember {
        arrayOf(
            ":file-caching=1500",
            ":network-caching=2500",
            ":live-caching=1500",
            ":avcodec-hw=any",
            ":avcodec-fast",
            ":avcodec-skiploopfilter=1",
            ":avcodec-threads=0",
            ":audio-time-stretch"
        )
    }

    // Position in ms that drives the time label, slider and lap start, seeded from the outer
    // seconds. Example: 12.5 s gives 12500; a negative input gives 0.
    val vlcTimeMs = remember { mutableStateOf((currentVideoTimeSeconds * 1000.0f).toLong().coerceAtLeast(0L)) }
    // Together with the next holder, this is the extrapolation anchor: the last position known
    // from VLC or from a seek here. Every seek writes both holders together.
    val lastReportedVlcTimeMs = remember { mutableStateOf(vlcTimeMs.value) }
    // The monotonic instant at which the anchor position was taken. Using a monotonic mark keeps
    // elapsed time correct if the wall clock jumps.
    val lastReportedVlcMark = remember { mutableStateOf(TimeSource.Monotonic.markNow()) }
    // Zero means the duration is not known yet. While it reads 0, the extrapolation and forward
    // seeks apply no upper cap.
    val vlcDurationMs = remember { mutableStateOf(0L) }
    // This code's view of whether VLC is playing. It starts the tick loop and hides the
    // tap-to-play overlay; it is written here and by the event listener.
    val isVlcPlaying = remember { mutableStateOf(false) }
    // The rate last applied to VLC. The tick loop uses it when the outer replay is paused, and the
    // speed chip cycles from it.
    val vlcPlaybackRate = remember { mutableStateOf(1.0f) }
    // Non-null while the progress slider is dragged. The tick loop and the outer time sync both
    // stand down while it is set.
    val sliderTargetMs = remember { mutableStateOf<Float?>(null) }
    val isMuted = remember { mutableStateOf(false) }
    // Kept as an integer percent so it can be written to VLC's integer volume directly.
    val volumePercent = remember { mutableStateOf(100) }
    // Non-null while freshly loaded media should stay paused at this position. Starting playback
    // clears it, and while it is set the tick loop and outer seeks do not move the position.
    val initialPauseTargetMs = remember { mutableStateOf<Long?>(null) }

    // rememberUpdatedState lets the listener and the long-running loop always call the newest
    // callbacks without re-registering or restarting.
    val latestOnVideoTimeChanged = rememberUpdatedState(onVideoTimeChanged)
    val latestOnPlayPauseChanged = rememberUpdatedState(onPlayPauseChanged)

    // There is one listener per player component, and it is removed when the component changes or
    // this leaves composition.
    // The listener parks the first frame at the requested time, paused, until the replay plays;
    // leaving composition stops and releases the player.
    DisposableEffect(playerComponent) {
        // The listener receives the state holders themselves, not their current values. Its writes
        // therefore show up directly in this composable and in the tick loop.
        val listener = ReplayVideoPlayerListener(
            playerComponent, isMuted, volumePercent, initialPauseTargetMs, isVlcPlaying, sliderTargetMs,
            lastReportedVlcTimeMs, lastReportedVlcMark, vlcTimeMs, latestOnVideoTimeChanged, vlcDurationMs, latestOnPlayPauseChanged
        )
        // Registration happens in this effect, which is declared before the effect that loads the
        // media. The listener is thus in place when the first play call fires events.
        playerComponent.mediaPlayer().events().addMediaPlayerEventListener(listener)
        // The returned result decides the cleanup that runs when playerComponent changes or when
        // this composable leaves composition.
        ReplayVideoPlayerDisposable(playerComponent, listener)
    }

    // While VLC plays, extrapolate the position from the last reported time every frame.
    LaunchedEffect(isVlcPlaying.value, isPlaying, playbackSpeed, vlcPlaybackRate.value) {
        // When VLC is not playing, no loop starts. Because isVlcPlaying is a key, setting it to
        // true restarts this effect with a running loop.
        if (!isVlcPlaying.value) return@LaunchedEffect
        // Fixed for one run of the loop. While the outer replay plays, its speed drives
        // extrapolation; otherwise the rate last applied to VLC does.
        val activeRate = if (isPlaying) playbackSpeed else vlcPlaybackRate.value
        while (isActive && isVlcPlaying.value) {
            // 16 ms ticks give roughly 60 position updates per second between VLC's own time
            // reports.
            delay(16L)
            // Skipped while dragging or while parked at the initial pause position, so neither the
            // slider value nor the parked frame's time is overwritten.
            if (sliderTargetMs.value == null && initialPauseTargetMs.value == null) {
                // Example: 200 ms elapsed at 2x gives 400 ms. 300 ms at 2x gives 600, clamped to
                // 450, so the estimate never runs more than 450 ms past the last report if reports
                // stall.
                val elapsedSinceReportMs = (lastReportedVlcMark.value.elapsedNow().inWholeMilliseconds * activeRate)
                    .toLong()
                    .coerceIn(0L, 450L)
                // Capped at the duration once it is known. Example: anchor 59900 plus 450 with
                // duration 60000 gives 60000.
                val interpolatedMs = if (vlcDurationMs.value > 0L) {
                    (lastReportedVlcTimeMs.value + elapsedSinceReportMs).coerceAtMost(vlcDurationMs.value)
                } else {
                    lastReportedVlcTimeMs.value + elapsedSinceReportMs
                }
                vlcTimeMs.value = interpolatedMs
                // Reported in seconds on every tick. Example: 60000 ms is reported as 60.0.
                latestOnVideoTimeChanged.value(interpolatedMs / 1000.0f)
            }
        }
    }

    LaunchedEffect(cleanLocalPath) {
        // Keyed on the path, so loading reruns only when the cleaned path changes; a blank path
        // loads nothing. isPlaying and currentVideoTimeSeconds are read as they are when the
        // effect starts.
        if (cleanLocalPath.isNotBlank()) {
            try {
                val mp = playerComponent.mediaPlayer()
                // Same conversion as the seed above. Example: 3.25 s gives 3250 ms; negative
                // values clamp to 0.
                val initialTargetMs = (currentVideoTimeSeconds * 1000.0f).toLong().coerceAtLeast(0L)
                vlcTimeMs.value = initialTargetMs
                lastReportedVlcTimeMs.value = initialTargetMs
                lastReportedVlcMark.value = TimeSource.Monotonic.markNow()
                // When the replay is paused, the start time is parked for the listener to hold the
                // first frame. When it plays, nothing is parked and the seek below is used
                // instead.
                initialPauseTargetMs.value = if (!isPlaying) initialTargetMs else null

                // play starts VLC even for a paused replay; the parked position above tells the
                // listener where to hold.
                mp.media().play(cleanLocalPath, *vlcMediaOptions)
                // The seek is made only when playing and past 0, because a fresh play already
                // starts at 0.
                if (isPlaying && initialTargetMs > 0L) {
                    mp.controls().setTime(initialTargetMs)
                }
                // Mute, volume and track choice are reapplied after each load, because a new media
                // can come up with its own audio settings.
                ensureAudioActive(mp, isMuted.value, volumePercent.value)
            } catch (e: Exception) {
                println("Error loading media in VLC: ${e.message}")
            }
        }
    }

    LaunchedEffect(isPlaying) {
        try {
            val mp = playerComponent.mediaPlayer()
            if (isPlaying) {
                // Starting playback ends any parked hold, so the tick loop and the listener stop
                // treating the position as held.
                initialPauseTargetMs.value = null
                val targetMs = (currentVideoTimeSeconds * 1000.0f).toLong().coerceAtLeast(0L)
                // A seek happens only on drift above 300 ms. Example: VLC at 10000 with an outer
                // 10.25 s (diff 250) is left alone; an outer 10.5 s (diff 500) seeks to 10500.
                if (abs(vlcTimeMs.value - targetMs) > 300L) {
                    mp.controls().setTime(targetMs)
                    vlcTimeMs.value = targetMs
                    lastReportedVlcTimeMs.value = targetMs
                    lastReportedVlcMark.value = TimeSource.Monotonic.markNow()
                }
                // The rate is set before play so VLC starts at the outer speed, and the holder
                // matches it for the tick loop.
                vlcPlaybackRate.value = playbackSpeed
                mp.controls().setRate(playbackSpeed)
                ensureAudioActive(mp, isMuted.value, volumePercent.value)
                mp.controls().play()
                // Setting the flag starts the tick loop, which is keyed on it.
                isVlcPlaying.value = true
            } else {
                // Pausing only happens if this code believes VLC is playing, so the flag and VLC's
                // state change together.
                if (isVlcPlaying.value) {
                    mp.controls().setPause(true)
                    isVlcPlaying.value = false
                }
            }
        } catch (e: Exception) {
            println("VLC sync isPlaying error: ${e.message}")
        }
    }

    LaunchedEffect(isOverlayActive) {
        if (isOverlayActive) {
            try {
                val mp = playerComponent.mediaPlayer()
                // Asks VLC itself rather than isVlcPlaying. Turning the overlay off does not
                // resume playback here.
                if (mp.status().isPlaying) {
                    mp.controls().setPause(true)
                    // Clearing the flag stops the tick loop, so time reports stop while the
                    // overlay is shown.
                    isVlcPlaying.value = false
                }
            } catch (e: Exception) {
                println("VLC pause on overlay error: ${e.message}")
            }
        }
    }

    LaunchedEffect(playbackSpeed) {
        try {
            // Also runs on first composition, so the initial outer speed reaches VLC whether it is
            // playing or not.
            vlcPlaybackRate.value = playbackSpeed
            playerComponent.mediaPlayer().controls().setRate(playbackSpeed)
        } catch (e: Exception) {
            println("VLC sync rate error: ${e.message}")
        }
    }

    LaunchedEffect(currentVideoTimeSeconds) {
        // Outer time drives VLC only when both sides are paused and no drag or parked hold is in
        // progress. Keyed on the time alone, the other flags are read at each change.
        if (!isPlaying && !isVlcPlaying.value && sliderTargetMs.value == null && initialPauseTargetMs.value == null) {
            try {
                val targetMs = (currentVideoTimeSeconds * 1000.0f).toLong().coerceAtLeast(0L)
                // An 80 ms threshold ignores tiny moves. Example: tracked 5000 with an outer
                // 5.0625 s (5062 ms, diff 62) is skipped; an outer 5.125 s (diff 125) seeks to
                // 5125.
                if (abs(vlcTimeMs.value - targetMs) > 80L) {
                    playerComponent.mediaPlayer().controls().setTime(targetMs)
                    vlcTimeMs.value = targetMs
                    lastReportedVlcTimeMs.value = targetMs
                    lastReportedVlcMark.value = TimeSource.Monotonic.markNow()
                }
            } catch (e: Exception) {
                println("VLC seek error: ${e.message}")
            }
        }
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(
                width = 1.dp,
                color = Color(0xFF334155),
                shape = RoundedCornerShape(12.dp)
            ),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF0F172A)
        )
    ) {
        // The video area sits above a fixed-height controls box. The weight with fill = false lets
        // the 16:9 area shrink when the card is short, instead of pushing the controls out.
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Media player surface embedded directly
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .aspectRatio(16f / 9f)
                    .background(Color.Black)
            ) {
                // If the path looks like a YouTube or Vimeo URL, show the external-source placeholder
                val isYouTubeOrVimeo = cleanLocalPath.contains("youtube.com", ignoreCase = true) || 
                                      cleanLocalPath.contains("youtu.be", ignoreCase = true) ||
                                      cleanLocalPath.contains("vimeo.com", ignoreCase = true)

                // Needs a YouTube or Vimeo host in the string and no leading "/". An absolute Unix
                // path that merely contains such a name in a folder still goes to VLC.
                if (isYouTubeOrVimeo && !cleanLocalPath.startsWith("/")) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0xFF11161F),
                                        Color(0xFF0B0E17)
                                    )
                                )
                            ),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Surface(
                            color = Color(0xFFFF4444).copy(alpha = 0.15f),
                            shape = RoundedCornerShape(16.dp),
                            border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFFF4444).copy(alpha = 0.3f)),
                            modifier = Modifier.padding(24.dp)
                        ) {
                            Column(
                                modifier = Modifier.padding(horizontal = 32.dp, vertical = 24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = "\u25B6",
                                    color = Color.White,
                                    fontSize = 32.sp,
                                    modifier = Modifier
                                        .size(56.dp)
                                        .background(Color(0xFFFF0000), RoundedCornerShape(12.dp))
                                        .wrapContentSize(Alignment.Center)
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                Text(
                                    text = "EXTERNAL VIDEO SOURCE DETECTED",
                                    fontWeight = FontWeight.Black,
                                    color = Color.White,
                                    fontSize = 14.sp,
                                    letterSpacing = 1.sp
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    text = "Streaming metadata is synchronized below.",
                                    color = Color(0xFFCBD5E0),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                Card(
                                    colors = CardDefaults.cardColors(containerColor = Color(0xFF0B0E17)),
                                    border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF2D3748)),
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    // Shows the whole source string in small bold text so the
                                    // exact link can be read.
                                    Text(
                                        text = cleanLocalPath,
                                        color = Color(0xFF94A3B8),
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier.padding(10.dp).align(Alignment.CenterHorizontally),
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Every other source goes to the Swing-backed surface, which hides itself
                    // while the overlay is active.
                    VlcVideoSurface(
                        playerComponent = playerComponent,
                        isOverlayActive = isOverlayActive,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
            // Custom VLC Overlay Controls, below the video: the video surface is a heavyweight
            // Swing panel that would paint over them.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(132.dp)
                    .background(Color.Black.copy(alpha = 0.15f))
            ) {
                // Top "Set as Lap Start" button when a callback is given
                if (onSetAsLapStart != null) {
                    // The lap start is handed over as vlcTimeMs in milliseconds, whereas
                    // onVideoTimeChanged reports seconds. It lies above the tap-to-play overlay.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .zIndex(1f)
                            .padding(16.dp),
                        contentAlignment = Alignment.TopCenter
                    ) {
                        // Interactive "Set as Lap Start" Button in Orange
                        Button(
                            onClick = {
                                onSetAsLapStart(vlcTimeMs.value)
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFFFB74D), // Orange
                                contentColor = Color.White
                            ),
                            shape = RoundedCornerShape(8.dp),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                            modifier = Modifier.height(36.dp)
                        ) {
                            // The button label stays fixed; the time it hands over is read from
                            // vlcTimeMs only at click time.
                            Text(
                                text = "Set as Lap Start",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // Controls bottom row
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Mute/unmute button
                    IconButton(
                        onClick = {
                            val mp = playerComponent.mediaPlayer()
                            val newMuted = !isMuted.value
                            isMuted.value = newMuted
                            mp.audio().isMute = newMuted
                            if (!newMuted) {
                                // On unmute, the stored percent is written back as is. Unlike
                                // ensureAudioActive, this path does not clamp it to 0..150.
                                mp.audio().setVolume(volumePercent.value)
                                try {
                                    // If VLC reports no selected track (id below 1), the first
                                    // description with id 0 or above is selected. Unlike
                                    // ensureAudioActive, this also applies with a single track.
                                    val tracks = mp.audio().trackDescriptions()
                                    if (tracks != null && tracks.isNotEmpty()) {
                                        // An id of 0 passes this filter, whereas ensureAudioActive
                                        // requires ids above 0.
                                        val activeTrack = tracks.firstOrNull { (it.id() as Int) >= 0 }
                                        if (activeTrack != null && mp.audio().track() < 1) {
                                            mp.audio().setTrack(activeTrack.id() as Int)
                                        }
                                    }
                                } catch (e: Exception) { }
                            }
                        },
                        modifier = Modifier.size(40.dp)
                    ) {
                        // Reading the state here makes the button's colour and glyph recompose on
                        // each toggle.
                        val muted = isMuted.value
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .background(if (muted) Color(0xFFFB5050) else Color.Gray.copy(alpha = 0.65f), RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = if (muted) "🔇" else "🔊",
                                fontSize = 14.sp,
                                color = Color.White
                            )
                        }
                    }

                    // Volume Slider control (converted to VLC int range 0-100)
                    Slider(
                        value = volumePercent.value / 100f,
                        onValueChange = { newVol ->
                            val vol = (newVol * 100f).toInt()
                            volumePercent.value = vol
                            val mp = playerComponent.mediaPlayer()
                            if (!isMuted.value) {
                                // While muted, only the stored percent changes; it reaches VLC on
                                // the next unmute. Example: the thumb at 0.735 stores 73 because
                                // toInt truncates.
                                mp.audio().setVolume(vol)
                            }
                        },
                        modifier = Modifier
                            .width(140.dp)
                            .height(36.dp),
                        colors = androidx.compose.material3.SliderDefaults.colors(
                            thumbColor = Color(0xFF7F5AF0),
                            activeTrackColor = Color(0xFF7F5AF0)
                        )
                    )

                    // The weighted spacer takes the leftover width, pushing the speed chip and the
                    // last button to the right end.
                    Spacer(modifier = Modifier.weight(1f))

                    // Playback speed chip
                    Surface(
                        color = Color(0xFF2B2D42),
                        shape = RoundedCornerShape(12.dp),
                        border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF5C5E7C)),
                        modifier = Modifier
                            .height(32.dp)
                            .clickable {
                                val mp = playerComponent.mediaPlayer()
                                // Rates are kept as integer percents so the lookup compares
                                // integers, not floats.
                                val rates = listOf(50, 100, 150)
                                val currentRateVlc = (vlcPlaybackRate.value * 100).toInt()
                                val idx = rates.indexOf(currentRateVlc)
                                // Cycles 50, 100, 150, 50 and so on. Example: 1.0x goes to 1.5x
                                // and 1.5x goes to 0.5x. A rate not in the list, such as an outer
                                // 2.0x, resets to 1.0x.
                                val nextRateVlc = if (idx == -1) 100 else rates[(idx + 1) % rates.size]
                                val newRate = nextRateVlc / 100f
                                vlcPlaybackRate.value = newRate
                                mp.controls().setRate(newRate)
                                // The stored volume is written, then 0, then the stored value
                                // again, before the rate is set once more. The mute flag is not
                                // touched, so VLC ends at the stored percent.
                                val prevVol = volumePercent.value
                                mp.audio().setVolume(prevVol)
                                mp.audio().setVolume(0)
                                mp.audio().setVolume(prevVol)
                                // The second setRate leaves the new rate as the last call in this
                                // handler.
                                mp.controls().setRate(newRate)
                            }
                    ) {
                        Row(
                            modifier = Modifier
                                .padding(horizontal = 10.dp)
                                .fillMaxHeight(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            Text(
                                text = "♾",
                                color = Color(0xFF94A3B8),
                                fontSize = 11.sp
                            )
                            // Shows the raw float, for example "1.5x" or "1.0x".
                            Text(
                                text = "${vlcPlaybackRate.value}x",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // Fullscreen button
                    IconButton(
                        onClick = {
                            // Using native maximization or a dialog can go here
                        },
                        modifier = Modifier.size(36.dp)
                    ) {
                        // Four 4 dp white squares in a 2x2 grid on an orange tile form the
                        // button's glyph.
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .background(Color(0xFFFFB74D), RoundedCornerShape(6.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(1.5.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Row(horizontalArrangement = Arrangement.spacedBy(1.5.dp)) {
                                    Box(modifier = Modifier.size(4.dp).background(Color.White))
                                    Box(modifier = Modifier.size(4.dp).background(Color.White))
                                }
                                Row(horizontalArrangement = Arrangement.spacedBy(1.5.dp)) {
                                    Box(modifier = Modifier.size(4.dp).background(Color.White))
                                    Box(modifier = Modifier.size(4.dp).background(Color.White))
                                }
                            }
                        }
                    }
                }

                // Center large play/pause icon on tap (interactive fallback)
                if (!isVlcPlaying.value && vlcDurationMs.value > 0L) {
                    // Shown only while not playing and once a duration is known. It overlays the
                    // controls row inside the same box, with the lap-start button kept above it by
                    // its zIndex.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable {
                                // The tap only calls VLC's play. No state in this composable is
                                // written by the tap itself.
                                val mp = playerComponent.mediaPlayer()
                                mp.controls().play()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Surface(
                            color = Color.Black.copy(alpha = 0.45f),
                            shape = RoundedCornerShape(16.dp),
                            border = androidx.compose.foundation.BorderStroke(1.dp, Color.White.copy(alpha = 0.2f)),
                            modifier = Modifier.size(64.dp).border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                        ) {
                            // The top and start padding nudge the triangle down and right inside
                            // the 64 dp square.
                            Text(
                                text = "▶",
                                color = Color.White,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.wrapContentSize(Alignment.Center).padding(top = 14.dp, start = 4.dp)
                            )
                        }
                    }
                }
            }

        }
    }
}

// Falls back to 17 ms (about 60 fps) when the frame rate is unknown or outside 10..120 fps.
private fun resolveVideoFrameDurationMs(mediaPlayer: MediaPlayer): Long =
    try {
        // The first video track of the media info is used. Null info or no tracks gives 0 for both
        // parts and leads to the fallback.
        val videoTrack = mediaPlayer.media().info()?.videoTracks()?.firstOrNull()
        val numerator = videoTrack?.frameRate() ?: 0
        val denominator = videoTrack?.frameRateBase() ?: 0
        // A zero or negative part would make the rate meaningless, so it goes to the fallback
        // before any division.
        if (numerator <= 0 || denominator <= 0) {
            17L
        } else {
            // The frame rate is a fraction of numerator over base. Example: 30000/1001 gives about
            // 29.97 fps.
            val fps = numerator.toDouble() / denominator.toDouble()
            if (fps !in 10.0..120.0) {
                17L
            } else {
                // Example: 29.97 fps gives round(33.37) = 33 ms, 25 fps gives 40 ms and 120 fps
                // gives 8 ms. The 8..100 clamp matches the ends of the 10..120 fps range.
                round(1000.0 / fps).toLong().coerceIn(8L, 100L)
            }
        }
    } catch (_: Exception) {
        // Any exception from the media info query also yields 17 ms, so stepping never fails on
        // this lookup.
        17L
    }

/**
 * Formats a position for the time labels. Example: 3723456 gives "1:02:03.4" and 65432 gives
 * "01:05.4".
 */
private fun formatMsToVideoTime(ms: Long): String {
    // Negative input clamps to 0 seconds. Example: -500 gives "00:00.0".
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    // Tenths truncate, they do not round: 65499 ms shows .4. The clamp catches the negative
    // remainder that Kotlin's % gives for negative input.
    val tenths = ((ms % 1000) / 100).coerceAtLeast(0)

    // Hours appear only from one hour on; shorter videos use a fixed two-digit minutes form.
    return if (hours > 0) {
        String.format("%d:%02d:%02d.%d", hours, minutes, seconds, tenths)
    } else {
        String.format("%02d:%02d.%d", minutes, seconds, tenths)
    }
}

/**
 * Writes visibility only when the component is hidden, so an already visible component is not
 * touched again.
 */
private fun makeComponentVisible(playerComponent: CallbackMediaPlayerComponent) {
    if (!playerComponent.isVisible) {
        playerComponent.isVisible = true
    }
}

/**
 * Builds the same event listener as the DisposableEffect in ReplayVideoPlayer and registers it on
 * the player. It returns a disposal result that removes that exact instance. The calling
 * DisposableEffect's keys decide when removal happens.
 */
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
    // Arguments are passed in the listener's constructor order; the call is positional, so
    // reordering them would silently mix up holders of the same type.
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

    // Registration happens immediately in the effect, before the disposal result is built.
    playerComponent.mediaPlayer().events().addMediaPlayerEventListener(vlcEventListener)
    // The closure keeps the instance, so removal targets the same listener even if the holders
    // change later.
    return onDispose {
        playerComponent.mediaPlayer().events().removeMediaPlayerEventListener(vlcEventListener)
    }
}

/**
 * Only stores the drag position. The seek happens on release in seekToSliderTarget, which keeps
 * VLC from seeking on every drag step.
 */
private fun onSliderValueChange(
    sliderTargetMs: MutableState<Float?>,
    newValue: Float,
) {
    sliderTargetMs.value = newValue
}

/**
 * Completes a drag: seeks VLC, resets the anchor pair and reports the time in seconds. Example: a
 * target of 42500f seeks to 42500 ms and reports 42.5.
 */
private fun seekToSliderTarget(
    sliderTargetMs: MutableState<Float?>,
    playerComponent: CallbackMediaPlayerComponent,
    onVideoTimeChanged: (Float) -> Unit,
    vlcTimeMsState: MutableState<Long>,
    lastReportedVlcTimeMsState: MutableState<Long>,
    lastReportedVlcMark: MutableState<TimeSource.Monotonic.ValueTimeMark>,
) {
    // With no drag in progress, the call does nothing.
    sliderTargetMs.value?.let { targetMs ->
        try {
            // Conversion to Long truncates the fractional milliseconds of the slider value.
            val seekMs = targetMs.toLong()
            playerComponent.mediaPlayer().controls().setTime(seekMs)
            vlcTimeMsState.value = seekMs
            lastReportedVlcTimeMsState.value = seekMs
            lastReportedVlcMark.value = kotlin.time.TimeSource.Monotonic.markNow()
            onVideoTimeChanged(targetMs / 1000f)
        } catch (e: Exception) {
            println("Slider seek error: ${e.message}")
        }
        // The target is cleared even after a failed seek, so the tick loop and outer sync resume
        // instead of staying suppressed.
        sliderTargetMs.value = null
    }
}

/**
 * Toggles based on VLC's own status rather than isVlcPlaying. Starting from this control detaches
 * the replay from the outer clock first.
 */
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
        // Pausing writes only VLC and the local flag; the outer play state is not changed.
        if (mediaPlayer.status().isPlaying) {
            mediaPlayer.controls().setPause(true)
            isVlcPlaying.value = false
        } else {
            // When the outer replay is playing, it is told to stop. The tick loop then falls back
            // to the rate stored for VLC.
            if (isPlaying) onPlayPauseChanged(false)
            initialPauseTargetMsState.value = null

            // Audio is set up before play so the first frames are heard at the stored mute and
            // volume.
            ensureAudioActive(mediaPlayer, isMuted.value, volumePercent.value)

            mediaPlayer.controls().play()
            isVlcPlaying.value = true
        }
    } catch (e: Exception) {
        println("VLC play/pause error: ${e.message}")
    }
}

/**
 * Flips the flag first, then lets ensureAudioActive apply mute, clamped volume and track choice in
 * one place.
 */
private fun toggleMute(
    playerComponent: CallbackMediaPlayerComponent,
    isMuted: MutableState<Boolean>,
    volumePercent: MutableState<Int>,
) {
    isMuted.value = !isMuted.value
    val mediaPlayer = playerComponent.mediaPlayer()
    // When muted, ensureAudioActive also sets VLC's volume to 0; the stored percent is kept for
    // unmute.
    ensureAudioActive(mediaPlayer, isMuted.value, volumePercent.value)
}

/**
 * Seeks 10 s back from the tracked, extrapolated position rather than VLC's own time, clamped at
 * 0. Example: 4000 goes to 0. Like the other seek helpers, it sets VLC first, then the anchors,
 * then reports seconds.
 */
private fun seekBackward10s(
    playerComponent: CallbackMediaPlayerComponent,
    onVideoTimeChanged: (Float) -> Unit,
    vlcTimeMsState: MutableState<Long>,
    lastReportedVlcTimeMsState: MutableState<Long>,
    lastReportedVlcMark: MutableState<TimeSource.Monotonic.ValueTimeMark>,
) {
    try {
        val currentMs = vlcTimeMsState.value
        // Subtraction before clamping cannot overflow, since tracked times are not negative.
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

/**
 * Same as the 10 s variant with a 2 s step. Example: 1500 goes to 0 and 7300 goes to 5300.
 */
private fun seekBackward2s(
    playerComponent: CallbackMediaPlayerComponent,
    onVideoTimeChanged: (Float) -> Unit,
    vlcTimeMsState: MutableState<Long>,
    lastReportedVlcTimeMsState: MutableState<Long>,
    lastReportedVlcMark: MutableState<TimeSource.Monotonic.ValueTimeMark>,
) {
    try {
        val currentMs = vlcTimeMsState.value
        // The clamp keeps setTime from ever receiving a negative position.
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

/**
 * Seeks 2 s forward, capped at the duration once it is known. Example: 59000 with a duration of
 * 60000 lands on 60000.
 */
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
        // While the duration is unknown (0), Long.MAX_VALUE is used as the bound, so no cap
        // applies.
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

/**
 * Same as the 2 s forward seek with a 10 s step. Example: 55000 with a duration of 60000 lands on
 * 60000.
 */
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
        // With an unknown duration, 55000 simply becomes 65000.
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

/**
 * Pauses, then moves back by one frame duration derived from the media's frame rate using a seek.
 * Example: at 25 fps, 1000 ms goes to 960.
 */
@Suppress("CyclomaticComplexMethod", "ReturnCount")
private fun stepBackward(
    playerComponent: CallbackMediaPlayerComponent,
    onVideoTimeChanged: (Float) -> Unit,
    isVlcPlaying: MutableState<Boolean>,
    vlcTimeMs: MutableState<Long>,
        lastReportedVlcTimeMs: MutableState<Long>,
        lastReportedVlcMark: MutableState<TimeSource.Monotonic.ValueTimeMark>,
) {
    try {
        val mediaPlayer = playerComponent.mediaPlayer()
        mediaPlayer.controls().setPause(true)
        writeIsVlcPlaying(isVlcPlaying, false)

        // The frame length comes from resolveVideoFrameDurationMs, so an unknown rate gives a 17
        // ms step.
        val frameDurationMs = resolveVideoFrameDurationMs(mediaPlayer)
        // Clamped at 0, so a step from 10 ms with a 40 ms frame lands on 0.
        val steppedMs = (readVlcTimeMs(vlcTimeMs) - frameDurationMs).coerceAtLeast(0L)

        mediaPlayer.controls().setTime(steppedMs)
        writeVlcTimeMs(vlcTimeMs, steppedMs)
        writeLastReportedVlcTimeMs(lastReportedVlcTimeMs, steppedMs)
            writeLastReportedVlcMark(lastReportedVlcMark, TimeSource.Monotonic.markNow())
        onVideoTimeChanged(steppedMs / 1000f)
    } catch (e: Exception) {
        println(e.message)
    }
}

/**
 * Pauses, asks VLC for its next frame, then advances the tracked time by one computed frame
 * duration instead of reading VLC's reported time.
 */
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

        // nextFrame moves VLC itself. The arithmetic below only keeps the tracked time, anchors
        // and outer clock in step with it.
        mediaPlayer.controls().nextFrame()

        val frameDurationMs = resolveVideoFrameDurationMs(mediaPlayer)
        val durationMs = readVlcDurationMs(vlcDurationMs)
        val currentMs = readVlcTimeMs(vlcTimeMs)
        // Capped at a known duration. Example: 59990 plus 17 with duration 60000 gives 60000.
        val nextMs = (currentMs + frameDurationMs).coerceAtMost(if (durationMs > 0L) durationMs else Long.MAX_VALUE)

        writeVlcTimeMs(vlcTimeMs, nextMs)
        writeLastReportedVlcTimeMs(lastReportedVlcTimeMs, nextMs)
            writeLastReportedVlcMark(lastReportedVlcMark, TimeSource.Monotonic.markNow())
        onVideoTimeChanged(nextMs / 1000f)
    } catch (e: Exception) {
        println(e.message)
    }
}

/**
 * Applies a rate and resumes playback if VLC is paused. The holder is written before the VLC call,
 * so the UI shows the new rate even if that call throws.
 */
private fun setPlaybackRate(
    rate: Float,
    playerComponent: CallbackMediaPlayerComponent,
    vlcPlaybackRate: MutableState<Float>,
    isMuted: MutableState<Boolean>,
    volumePercent: MutableState<Int>,
    isVlcPlaying: MutableState<Boolean>,
) {
    // Written outside the try, so the rate holder changes even when vlcj fails.
    writeVlcPlaybackRate(vlcPlaybackRate, rate)

    try {
        val mediaPlayer = playerComponent.mediaPlayer()
        mediaPlayer.controls().setRate(rate)

        // Changing the rate also resumes a paused player.
        if (!mediaPlayer.status().isPlaying()) {
            // Audio is set up before resuming, as in the other play paths.
            ensureAudioActive(mediaPlayer, readIsMuted(isMuted), readVolumePercent(volumePercent))
            mediaPlayer.controls().play()
            writeIsVlcPlaying(isVlcPlaying, true)
        }
    } catch (e: Exception) {
        println(e.message)
    }
}

/**
 * Reads the holder during composition, so the icon and its description recompose whenever the play
 * flag changes.
 */
@Composable
private fun playPauseIcon(isVlcPlaying: MutableState<Boolean>) {
    Icon(
        imageVector = if (readIsVlcPlaying(isVlcPlaying)) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = if (readIsVlcPlaying(isVlcPlaying)) "Pause Video" else "Play Video",
        modifier = Modifier.size(16.dp),
        tint = Color.White,
    )
}

/**
 * Muted shows a red strike-through speaker, unmuted a blue speaker, with matching descriptions.
 */
@Composable
private fun muteIcon(isMuted: MutableState<Boolean>) {
    Icon(
        imageVector = if (readIsMuted(isMuted)) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
        contentDescription = if (readIsMuted(isMuted)) "Unmute Video Audio" else "Mute Video Audio",
        modifier = Modifier.size(15.dp),
        tint = if (readIsMuted(isMuted)) Color(0xFFF87171) else Color(0xFF38BDF8),
    )
}

/**
 * Hands the lap start out in milliseconds. A null callback makes the call a no-op after the time
 * lookup.
 */
private fun setLapStart(
    playerComponent: CallbackMediaPlayerComponent,
    onSetAsLapStart: ((Long) -> Unit)?,
    vlcTimeMs: MutableState<Long>,
) {
    val mediaPlayer = playerComponent.mediaPlayer()
    // VLC's own reported time is preferred. A negative reading falls back to the tracked
    // vlcTimeMs.
    val lapStartTimeMs = mediaPlayer.status().time()
        .takeIf { it >= 0L }
        ?: readVlcTimeMs(vlcTimeMs)

    // The safe call means no callback is invoked when none was given.
    onSetAsLapStart?.invoke(lapStartTimeMs)
}

/**
 * Thin read and write wrappers around the state holders; each call is exactly a read or write of
 * .value with no added logic.
 */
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

/**
 * Takes a non-null value, so this writer cannot clear the holder back to null.
 */
private fun writeInitializedComponent(
    initializedComponent: MutableState<CallbackMediaPlayerComponent?>,
    value: CallbackMediaPlayerComponent,
) {
    initializedComponent.value = value
}

/*
 * This file holds one part of the ReplayVideoPlayer top-level code: the content
 * of the player card, which lays out the video surface, the time row, the seek
 * and frame controls, the playback speed choices and the lap-start button.
 */
@Composable
internal fun ReplayVideoPlayerContentPart_jvm(
    cleanLocalPath: String,
    playerComponent: uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent,
    isOverlayActive: Boolean,
    sliderTargetMs: MutableState<Float?>,
    vlcTimeMs: MutableState<Long>,
    vlcDurationMs: MutableState<Long>,
    onVideoTimeChanged: (Long) -> Unit,
    lastReportedVlcTimeMs: MutableState<Long>,
    lastReportedVlcMark: MutableState<Long>,
    onSetAsLapStart: (Long) -> Unit,
    isPlaying: Boolean,
    onPlayPauseChanged: (Boolean) -> Unit,
    isVlcPlaying: MutableState<Boolean>,
    initialPauseTargetMs: MutableState<Long?>,
    isMuted: MutableState<Boolean>,
    volumePercent: MutableState<Float>,
    vlcPlaybackRate: MutableState<Float>,
    cardScope: ColumnScope
) {
    // SpaceBetween spreads the title row, the weighted video box and the control rows over the
    // full card height.
    Column(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        // Built on each recomposition. The exists() check below decides per recomposition whether
        // the open button is shown.
        val videoFile = File(cleanLocalPath)

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f, fill = false),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Videocam,
                    contentDescription = "VLC Video",
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF38BDF8)
                )
                Text(
                    text = YouTubeUtils.getVideoDisplayName(cleanLocalPath),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1
                )
            }
            // The "native" button appears only when the path is an existing local file.
            if (videoFile.exists()) {
                // Remembered per File. Files compare by path, so the lambda is rebuilt only when
                // the path changes.
                val onClick = remember(videoFile) {
                    { try {
                        Desktop.getDesktop().open(videoFile)
                    } catch (e: Exception) {
                        println("Failed to open file externally: ${e.message}")
                    } }
                }
                OutlinedButton(
                    onClick = onClick,
                    modifier = Modifier.height(26.dp).pointerHoverIcon(PointerIcon.Hand),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF38BDF8)),
                    border = BorderStroke(1.dp, Color(0xFF38BDF8).copy(alpha = 0.6f)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    Text("native", fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        // The weight gives the video box whatever height the rows above and below leave over.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Black)
                .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            VlcVideoSurface(
                playerComponent = playerComponent,
                isOverlayActive = isOverlayActive,
                modifier = Modifier.fillMaxSize()
            )
        }

        Spacer(modifier = Modifier.height(6.dp))

        // Read once so the label and the slider use the same drag value within one composition.
        val draggingTargetMs = sliderTargetMs.value
        // While dragging, the label follows the thumb rather than VLC. Fractional milliseconds are
        // truncated.
        val displayVideoTimeMs = draggingTargetMs?.toLong() ?: vlcTimeMs.value
        // At least 1 so the slider range is never empty while the duration is unknown. The total
        // label then shows "00:00.0".
        val totalDurationMs = vlcDurationMs.value.coerceAtLeast(1L)

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = formatMsToVideoTime(displayVideoTimeMs),
                color = Color(0xFF38BDF8),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold
            )

            // Uses the drag value first and otherwise the tracked time, matching the time label.
            val currentSliderVal = draggingTargetMs ?: vlcTimeMs.value.toFloat()

            val slideRange = 0f..totalDurationMs.toFloat()

            // Without keys, the first lambda is kept. It writes through the holder object, so
            // drags still land as long as the same holder is passed.
            val onValueChange = remember {
                { newValue: Float -> sliderTargetMs.value = newValue }
            }
            // On release, the target is read (0 if none) and cleared, then VLC seeks and the
            // tracked time and anchors are set. Here onVideoTimeChanged gets milliseconds, and the
            // mark holder gets wall-clock milliseconds.
            val onValueChangeFinished = remember(playerComponent, onVideoTimeChanged) {
                { val finalMs = (sliderTargetMs.value ?: 0f).toLong(); sliderTargetMs.value = null; playerComponent.mediaPlayer().controls().setTime(finalMs); vlcTimeMs.value = finalMs; onVideoTimeChanged(finalMs); lastReportedVlcTimeMs.value = finalMs; lastReportedVlcMark.value = System.currentTimeMillis() }
            }

            // The value is clamped because the tracked time can exceed the 0..1 range used while
            // the duration is unknown.
            Slider(
                value = currentSliderVal.coerceIn(0f, totalDurationMs.toFloat()),
                onValueChange = onValueChange,

                modifier = Modifier.weight(1f).height(24.dp),
                valueRange = slideRange,
                onValueChangeFinished = onValueChangeFinished,
                colors = SliderDefaults.colors(
                    thumbColor = Color(0xFF38BDF8),

                    activeTrackColor = Color(0xFF0284C7),
                    inactiveTrackColor = Color(0xFF334155)
                )
            )

            // Shows the clamped duration, so an unknown duration reads as "00:00.0".
            Text(
                text = formatMsToVideoTime(totalDurationMs),
                color = Color.LightGray,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }

        Spacer(modifier = Modifier.height(4.dp))

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),

            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Decides from the outer isPlaying, not from VLC. It reports the inverse to the
                // outer state, mirrors it in isVlcPlaying, and clears the parked hold when
                // starting. Keying on isPlaying rebuilds the lambda so it sees the current value.
                val onClick = remember(playerComponent, isPlaying, onPlayPauseChanged) {
                    { if (isPlaying) {
                        playerComponent.mediaPlayer().controls().pause()
                    } else {
                        playerComponent.mediaPlayer().controls().play()
                    }
                    onPlayPauseChanged(!isPlaying)
                    isVlcPlaying.value = !isPlaying
                    if (!isPlaying) initialPauseTargetMs.value = null }
                }
                IconButton(
                    onClick = onClick,
                    modifier = Modifier.size(28.dp).background(Color(0xFF334155), RoundedCornerShape(6.dp)).pointerHoverIcon(PointerIcon.Hand)
                ) {
                    // The icon follows isVlcPlaying, so it reflects VLC-side state even when the
                    // outer flag differs.
                    Icon(
                        if (isVlcPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = "Play/Pause",
                        tint = Color.White,
                        modifier = Modifier.size(16.dp)
                    )
                }

                // Flips mute and applies it to VLC. Unmuting with a stored volume of 0 restores
                // 100, so sound is not silently left at zero. The Float percent is truncated for
                // VLC.
                val onClick1 = remember(playerComponent) {
                    { isMuted.value = !isMuted.value; playerComponent.mediaPlayer().audio().isMute = isMuted.value; if (!isMuted.value && volumePercent.value == 0f) volumePercent.value = 100f; if (!isMuted.value) playerComponent.mediaPlayer().audio().setVolume(volumePercent.value.toInt()) }
                }
                IconButton(
                    onClick = onClick1,
                    modifier = Modifier.size(28.dp).background(if (isMuted.value) Color(0xFF475569) else Color(0xFF334155), RoundedCornerShape(6.dp)).pointerHoverIcon(PointerIcon.Hand)
                ) {
                    Icon(
                        if (isMuted.value) Icons.Default.VolumeOff else Icons.Default.VolumeUp,
                        contentDescription = "Mute Toggle",
                        tint = Color.White,
                        modifier = Modifier.size(16.dp)
                    )
                }

                // Seeks 10 s back from the tracked time, clamped at 0, then reports the new time
                // in milliseconds. Example: 7000 goes to 0.
                val onClick2 = remember(playerComponent, onVideoTimeChanged) {
                    { val backMs = (vlcTimeMs.value - 10000L).coerceAtLeast(0L); playerComponent.mediaPlayer().controls().setTime(backMs); vlcTimeMs.value = backMs; onVideoTimeChanged(backMs); lastReportedVlcTimeMs.value = backMs; lastReportedVlcMark.value = System.currentTimeMillis() }
                }
                Box(
                    modifier = Modifier
                        .background(Color(0xFF334155), RoundedCornerShape(4.dp))
                        .clickable(onClick = onClick2)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("« 10s", color = Color.LightGray, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }

                // Same with a 2 s step. Example: 7300 goes to 5300.
                val onClick3 = remember(playerComponent, onVideoTimeChanged) {
                    { val backMs = (vlcTimeMs.value - 2000L).coerceAtLeast(0L); playerComponent.mediaPlayer().controls().setTime(backMs); vlcTimeMs.value = backMs; onVideoTimeChanged(backMs); lastReportedVlcTimeMs.value = backMs; lastReportedVlcMark.value = System.currentTimeMillis() }
                }
                Box(
                    modifier = Modifier
                        .background(Color(0xFF334155), RoundedCornerShape(4.dp))
                        .clickable(onClick = onClick3)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("‹ 2s", color = Color.LightGray, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }

                // Forward seeks are capped with vlcDurationMs directly, not totalDurationMs. While
                // the duration reads 0, no cap applies. From 59000 ms with a 60000 ms
                // duration, "2s ›" lands on 60000.
                val onClick4 = remember(playerComponent, onVideoTimeChanged) {
                    { val nextMs = (vlcTimeMs.value + 2000L).coerceAtMost(if (vlcDurationMs.value > 0L) vlcDurationMs.value else Long.MAX_VALUE); playerComponent.mediaPlayer().controls().setTime(nextMs); vlcTimeMs.value = nextMs; onVideoTimeChanged(nextMs); lastReportedVlcTimeMs.value = nextMs; lastReportedVlcMark.value = System.currentTimeMillis() }
                }
                Box(
                    modifier = Modifier
                        .background(Color(0xFF334155), RoundedCornerShape(4.dp))
                        .clickable(onClick = onClick4)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("2s ›", color = Color.LightGray, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }

                // Same as the 2 s forward step with 10 s. Example: 55000 with a duration of 60000
                // lands on 60000.
                val onClick5 = remember(playerComponent, onVideoTimeChanged) {
                    { val nextMs = (vlcTimeMs.value + 10000L).coerceAtMost(if (vlcDurationMs.value > 0L) vlcDurationMs.value else Long.MAX_VALUE); playerComponent.mediaPlayer().controls().setTime(nextMs); vlcTimeMs.value = nextMs; onVideoTimeChanged(nextMs); lastReportedVlcTimeMs.value = nextMs; lastReportedVlcMark.value = System.currentTimeMillis() }
                }
                Box(
                    modifier = Modifier
                        .background(Color(0xFF334155), RoundedCornerShape(4.dp))
                        .clickable(onClick = onClick5)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("10s »", color = Color.LightGray, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }

                // Clears the play flag and pauses, then steps back a fixed 33 ms rather than a
                // frame length derived from the media. Example: 20 goes to 0 and 1000 goes to 967.
                val onClick6 = remember(playerComponent, onVideoTimeChanged) {
                    { isVlcPlaying.value = false; playerComponent.mediaPlayer().controls().setPause(true); val backMs = (vlcTimeMs.value - 33L).coerceAtLeast(0L); playerComponent.mediaPlayer().controls().setTime(backMs); vlcTimeMs.value = backMs; onVideoTimeChanged(backMs); lastReportedVlcTimeMs.value = backMs; lastReportedVlcMark.value = System.currentTimeMillis() }
                }
                Box(
                    modifier = Modifier
                        .background(Color(0xFF1E293B), RoundedCornerShape(4.dp))
                        .border(1.dp, Color(0xFF475569), RoundedCornerShape(4.dp))
                        .clickable(onClick = onClick6)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(horizontal = 5.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("-1 Fr", color = Color(0xFF94A3B8), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }

                // Same as the back step, but forward and capped at the duration once it is known.
                val onClick7 = remember(playerComponent, onVideoTimeChanged) {
                    { isVlcPlaying.value = false; playerComponent.mediaPlayer().controls().setPause(true); val nextMs = (vlcTimeMs.value + 33L).coerceAtMost(if (vlcDurationMs.value > 0L) vlcDurationMs.value else Long.MAX_VALUE); playerComponent.mediaPlayer().controls().setTime(nextMs); vlcTimeMs.value = nextMs; onVideoTimeChanged(nextMs); lastReportedVlcTimeMs.value = nextMs; lastReportedVlcMark.value = System.currentTimeMillis() }
                }
                Box(
                    modifier = Modifier
                        .background(Color(0xFF1E293B), RoundedCornerShape(4.dp))
                        .border(1.dp, Color(0xFF475569), RoundedCornerShape(4.dp))
                        .clickable(onClick = onClick7)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(horizontal = 5.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("+1 Fr", color = Color(0xFF94A3B8), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }

                Row(
                    modifier = Modifier
                        .background(Color(0xFF1E293B), RoundedCornerShape(4.dp))
                        .padding(horizontal = 2.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(1.dp)
                ) {
                    // Offers 1x, 2x and 4x only. Rates set elsewhere, such as 0.5 or 1.5, leave no
                    // chip selected.
                    for (rate in listOf(1.0f, 2.0f, 4.0f)) {
                        // Exact float equality works here because the holder gets these same
                        // literals when a chip is clicked. An outer 1.0 speed also matches 1x.
                        val isSelected = vlcPlaybackRate.value == rate
                        // Choosing any rate, including the one already selected, only changes
                        // the playback rate; mute, volume and play state are left as they are.
                        val onClick8 = remember(rate, playerComponent) {
                            { vlcPlaybackRate.value = rate; playerComponent.mediaPlayer().controls().setRate(rate); Unit }
                        }
                        Box(
                            modifier = Modifier
                                .background(if (isSelected) Color(0xFF334155) else Color.Transparent, RoundedCornerShape(3.dp))
                                .clickable(onClick = onClick8).pointerHoverIcon(PointerIcon.Hand)
                                .padding(horizontal = 4.dp, vertical = 2.dp)
                        ) {
                            // Labels drop the fraction, giving "1x", "2x" and "4x".
                            Text(
                                text = "${rate.toInt()}x",
                                color = if (isSelected) Color(0xFF38BDF8) else Color.Gray,
                                fontSize = 10.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
            }

            // The lap start is the tracked vlcTimeMs in milliseconds, read at click time, unlike
            // setLapStart which prefers VLC's own time.
            val onClick9 = remember(playerComponent, onSetAsLapStart) {
                { onSetAsLapStart(vlcTimeMs.value) }
            }
            Button(
                onClick = onClick9,
                modifier = Modifier.height(28.dp).pointerHoverIcon(PointerIcon.Hand),
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7)),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text("SET LAP START", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }
        }
    }
}

/**
 * Accessors used by the step and rate helpers. Like the earlier group, each is a plain .value read
 * or write.
 */
private fun readVlcTimeMs(vlcTimeMs: MutableState<Long>): Long = vlcTimeMs.value

private fun writeVlcTimeMs(vlcTimeMs: MutableState<Long>, value: Long) {
    vlcTimeMs.value = value
}

private fun readVlcDurationMs(vlcDurationMs: MutableState<Long>): Long = vlcDurationMs.value

private fun writeLastReportedVlcTimeMs(lastReportedVlcTimeMs: MutableState<Long>, value: Long) {
    lastReportedVlcTimeMs.value = value
}

private fun writeLastReportedVlcMark(
    lastReportedVlcMark: MutableState<TimeSource.Monotonic.ValueTimeMark>,
    value: TimeSource.Monotonic.ValueTimeMark
) {
    lastReportedVlcMark.value = value
}

private fun readIsVlcPlaying(isVlcPlaying: MutableState<Boolean>): Boolean = isVlcPlaying.value

private fun writeIsVlcPlaying(isVlcPlaying: MutableState<Boolean>, value: Boolean) {
    isVlcPlaying.value = value
}

private fun writeVlcPlaybackRate(vlcPlaybackRate: MutableState<Float>, value: Float) {
    vlcPlaybackRate.value = value
}

private fun readIsMuted(isMuted: MutableState<Boolean>): Boolean = isMuted.value

/**
 * Reads the Int form of the volume holder used by ReplayVideoPlayer.
 */
private fun readVolumePercent(volumePercent: MutableState<Int>): Int = volumePercent.value
