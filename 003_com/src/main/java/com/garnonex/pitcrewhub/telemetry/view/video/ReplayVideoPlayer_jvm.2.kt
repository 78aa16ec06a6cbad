package com.garnonex.pitcrewhub.telemetry.view.video

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent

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
        if (videoSource.startsWith("file://")) {
            videoSource.removePrefix("file://")
        } else {
            videoSource.trim()
        }
    }

    val isInitializingVlc = remember { mutableStateOf(true) }
    val isVlcAvailable = remember { mutableStateOf(false) }
    val initializedComponent = remember { mutableStateOf<CallbackMediaPlayerComponent?>(null) }

    // Load the VLC native components on the IO dispatcher, off the UI thread.
    LaunchedEffect(Unit) {
        isInitializingVlc.value = true
        val (available, createdComponent) = withContext(Dispatchers.IO) {
            loadVlcComponent()
        }
        isVlcAvailable.value = available
        initializedComponent.value = createdComponent
        isInitializingVlc.value = false
    }

    // The placeholder keeps the same card border and colors. Returning early means none of the
    // playback state or effects below exist until loading finishes. They are then created fresh,
    // seeded from currentVideoTimeSeconds at that moment.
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
            )
        ) {
            // Placeholder reserved space
        }
        return
    }

    val playerComponent = initializedComponent.value

    // playerComponent is non-null after this check, for all code below.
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
                Text(
                    text = "Path loaded: $cleanLocalPath",
                    fontSize = 10.sp,
                    color = Color(0xFF475569),
                    textAlign = TextAlign.Center
                )
            }
        }
        return
    }

    // Remembered without a key, this option array is built once and passed with every play of a
    // new path.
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

    // Seconds become whole milliseconds, truncated, and negatives are clamped to 0. For example,
    // 12.3456 s gives 12345 ms.
    val vlcTimeMs = remember { mutableStateOf((currentVideoTimeSeconds * 1000.0f).toLong().coerceAtLeast(0L)) }
    // The last VLC-reported time and the monotonic mark of when it arrived form the base for
    // per-frame extrapolation.
    val lastReportedVlcTimeMs = remember { mutableStateOf(vlcTimeMs.value) }
    val lastReportedVlcMark = remember { mutableStateOf(TimeSource.Monotonic.markNow()) }
    val vlcDurationMs = remember { mutableStateOf(0L) }
    val isVlcPlaying = remember { mutableStateOf(false) }
    val vlcPlaybackRate = remember { mutableStateOf(1.0f) }
    // While non-null, this suppresses VLC time reports and extrapolation the same way
    // initialPauseTargetMs does.
    val sliderTargetMs = remember { mutableStateOf<Float?>(null) }
    val isMuted = remember { mutableStateOf(false) }
    val volumePercent = remember { mutableStateOf(100) }
    // This is cleared only when isPlaying becomes true.
    val initialPauseTargetMs = remember { mutableStateOf<Long?>(null) }

    // The listener below outlives recompositions. Reading the callbacks through updated state lets
    // it always call the latest lambdas without re-registering.
    val latestOnVideoTimeChanged = rememberUpdatedState(onVideoTimeChanged)
    val latestOnPlayPauseChanged = rememberUpdatedState(onPlayPauseChanged)

    // There is one listener per player component, and it is removed when the component changes or
    // this leaves composition.
    DisposableEffect(playerComponent) {
        val listener = object : MediaPlayerEventAdapter() {
            override fun playing(mediaPlayer: MediaPlayer) {
                isVlcPlaying.value = true
                latestOnPlayPauseChanged.value(true)
                // The stored mute and volume are reapplied every time VLC enters the playing
                // state.
                ensureAudioActive(mediaPlayer, isMuted.value, volumePercent.value)
            }

            override fun paused(mediaPlayer: MediaPlayer) {
                isVlcPlaying.value = false
                latestOnPlayPauseChanged.value(false)
            }

            override fun stopped(mediaPlayer: MediaPlayer) {
                isVlcPlaying.value = false
                latestOnPlayPauseChanged.value(false)
            }

            // At the end of the media, the position reported to the parent goes to 0 and the
            // player is held paused.
            override fun finished(mediaPlayer: MediaPlayer) {
                isVlcPlaying.value = false
                latestOnPlayPauseChanged.value(false)
                vlcTimeMs.value = 0L
                latestOnVideoTimeChanged.value(0f)
                mediaPlayer.controls().setPause(true)
            }

            // Every VLC tick refreshes the extrapolation base, even while updates are suppressed.
            // When the suppressing targets clear, interpolation then starts from fresh data rather
            // than a stale mark.
            override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
                lastReportedVlcTimeMs.value = newTime
                lastReportedVlcMark.value = TimeSource.Monotonic.markNow()
                // While a slider or initial-pause target is pending, VLC's own times are not
                // pushed to vlcTimeMs or the parent. This keeps early ticks from position 0 from
                // overwriting the requested time.
                if (sliderTargetMs.value == null && initialPauseTargetMs.value == null) {
                    vlcTimeMs.value = newTime
                    latestOnVideoTimeChanged.value(newTime / 1000.0f)
                }
            }

            override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) {
                vlcDurationMs.value = newLength
            }
        }
        playerComponent.mediaPlayer().events().addMediaPlayerEventListener(listener)
        onDispose {
            playerComponent.mediaPlayer().events().removeMediaPlayerEventListener(listener)
        }
    }

    // While VLC plays, extrapolate the position from the last reported time every frame.
    LaunchedEffect(isVlcPlaying.value, isPlaying, playbackSpeed, vlcPlaybackRate.value) {
        if (!isVlcPlaying.value) return@LaunchedEffect
        // While the parent says playing, its playbackSpeed drives the extrapolation. Otherwise the
        // local rate from the speed chip does, because the center play button can start VLC
        // without the parent.
        val activeRate = if (isPlaying) playbackSpeed else vlcPlaybackRate.value
        while (isActive && isVlcPlaying.value) {
            // The position is refreshed about every 16 ms, which is roughly 60 times a second.
            delay(16L)
            if (sliderTargetMs.value == null && initialPauseTargetMs.value == null) {
                // The elapsed time since VLC's last report is scaled by the active rate and
                // clamped to 0..450 ms, so a stalled or slow-reporting player never runs ahead by
                // more than 450 ms. For example, 200 ms at 1.5x gives 300 ms, while 400 ms at 1.5x
                // gives 600 ms, capped to 450.
                val elapsedSinceReportMs = (lastReportedVlcMark.value.elapsedNow().inWholeMilliseconds * activeRate)
                    .toLong()
                    .coerceIn(0L, 450L)
                // The extrapolated time is capped at the duration only once VLC has reported a
                // length. A length of 0 means unknown, so no cap applies.
                val interpolatedMs = if (vlcDurationMs.value > 0L) {
                    (lastReportedVlcTimeMs.value + elapsedSinceReportMs).coerceAtMost(vlcDurationMs.value)
                } else {
                    lastReportedVlcTimeMs.value + elapsedSinceReportMs
                }
                vlcTimeMs.value = interpolatedMs
                latestOnVideoTimeChanged.value(interpolatedMs / 1000.0f)
            }
        }
    }

    // This is keyed on the path only. currentVideoTimeSeconds and isPlaying are read once, at the
    // moment the path changes. A blank path loads nothing.
    LaunchedEffect(cleanLocalPath) {
        if (cleanLocalPath.isNotBlank()) {
            try {
                val mp = playerComponent.mediaPlayer()
                val initialTargetMs = (currentVideoTimeSeconds * 1000.0f).toLong().coerceAtLeast(0L)
                // The state is seeded before play() so that the first timeChanged and
                // interpolation frames start from the requested time, not from 0.
                vlcTimeMs.value = initialTargetMs
                lastReportedVlcTimeMs.value = initialTargetMs
                lastReportedVlcMark.value = TimeSource.Monotonic.markNow()
                // When the media is loaded paused, the requested start time is parked here instead
                // of being sent with setTime. That parks the time updates and the paused-seek
                // effect until isPlaying turns true.
                initialPauseTargetMs.value = if (!isPlaying) initialTargetMs else null

                mp.media().play(cleanLocalPath, *vlcMediaOptions)
                // The seek is issued after play() and only when playing from a positive offset. A
                // start at 0 needs no seek.
                if (isPlaying && initialTargetMs > 0L) {
                    mp.controls().setTime(initialTargetMs)
                }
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
                initialPauseTargetMs.value = null
                val targetMs = (currentVideoTimeSeconds * 1000.0f).toLong().coerceAtLeast(0L)
                // The player re-seeks only when its position differs from the parent's by more
                // than 300 ms. For example, VLC at 10100 and a target of 10300 differ by 200, so
                // no seek happens and there is no stutter on resume.
                if (abs(vlcTimeMs.value - targetMs) > 300L) {
                    mp.controls().setTime(targetMs)
                    vlcTimeMs.value = targetMs
                    lastReportedVlcTimeMs.value = targetMs
                    lastReportedVlcMark.value = TimeSource.Monotonic.markNow()
                }
                // Resuming reapplies the parent's playbackSpeed, which replaces any rate picked
                // with the speed chip.
                vlcPlaybackRate.value = playbackSpeed
                mp.controls().setRate(playbackSpeed)
                ensureAudioActive(mp, isMuted.value, volumePercent.value)
                mp.controls().play()
                // The flag is set without waiting for the playing event, so the interpolation loop
                // starts at once.
                isVlcPlaying.value = true
            } else {
                if (isVlcPlaying.value) {
                    // setPause(true) always pauses, unlike a toggle. It is sent only when this
                    // side believes VLC is playing.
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
                // This checks VLC's real status, not the local flag. The parent is told about the
                // pause through the paused event. Clearing the overlay never resumes playback.
                if (mp.status().isPlaying) {
                    mp.controls().setPause(true)
                    isVlcPlaying.value = false
                }
            } catch (e: Exception) {
                println("VLC pause on overlay error: ${e.message}")
            }
        }
    }

    // This also runs on first composition and keeps vlcPlaybackRate in step for the chip label and
    // extrapolation.
    LaunchedEffect(playbackSpeed) {
        try {
            vlcPlaybackRate.value = playbackSpeed
            playerComponent.mediaPlayer().controls().setRate(playbackSpeed)
        } catch (e: Exception) {
            println("VLC sync rate error: ${e.message}")
        }
    }

    LaunchedEffect(currentVideoTimeSeconds) {
        // Seeks are applied only when both the parent and VLC are paused and no pending target
        // exists. While playing, the 300 ms check on resume handles drift.
        if (!isPlaying && !isVlcPlaying.value && sliderTargetMs.value == null && initialPauseTargetMs.value == null) {
            try {
                val targetMs = (currentVideoTimeSeconds * 1000.0f).toLong().coerceAtLeast(0L)
                // Seeking while paused only happens once the position drifts by more than 80 ms.
                // Small scrub steps therefore do not issue a setTime each.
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

                // An absolute path always goes to the VLC surface, even if it contains one of
                // these host names.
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
                    VlcVideoPlayer(
                        mediaPlayerComponent = playerComponent,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                // Custom VLC Overlay Controls
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.15f))
                ) {
                    // Top "Set as Lap Start" button when a callback is given
                    if (onSetAsLapStart != null) {
                        // The lap start is handed over as vlcTimeMs in milliseconds, whereas
                        // onVideoTimeChanged reports seconds.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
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
                                    // Unmuting reapplies the stored volume percent.
                                    mp.audio().setVolume(volumePercent.value)
                                    try {
                                        // Failures while reading or setting tracks are ignored, so
                                        // the unmute and volume still take effect.
                                        val tracks = mp.audio().trackDescriptions()
                                        if (tracks != null && tracks.isNotEmpty()) {
                                            // The first track with a non-negative id is selected
                                            // when the current track id is below 1.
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
                                    // While muted, the new level is only stored. It is applied on
                                    // unmute.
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
                                    // The chip cycles 50, 100 and 150 percent. Any other current
                                    // rate, such as 2.0 from the parent or 1.25, resets to 100.
                                    // For example, 1.5 gives 150, which is index 2, so the next
                                    // rate is 50, or 0.5x.
                                    val rates = listOf(50, 100, 150)
                                    val currentRateVlc = (vlcPlaybackRate.value * 100).toInt()
                                    val idx = rates.indexOf(currentRateVlc)
                                    val nextRateVlc = if (idx == -1) 100 else rates[(idx + 1) % rates.size]
                                    val newRate = nextRateVlc / 100f
                                    vlcPlaybackRate.value = newRate
                                    mp.controls().setRate(newRate)
                                    // The volume ends at the stored percent whether or not isMuted
                                    // is set, and newRate is applied a second time last.
                                    val prevVol = volumePercent.value
                                    mp.audio().setVolume(prevVol)
                                    mp.audio().setVolume(0)
                                    mp.audio().setVolume(prevVol)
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
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clickable {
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
}
