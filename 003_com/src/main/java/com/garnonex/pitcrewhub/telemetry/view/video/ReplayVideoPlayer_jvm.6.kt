package com.garnonex.pitcrewhub.telemetry.view.video

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.io.File
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent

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
    Column(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        val videoFile = File(cleanLocalPath)

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // fill = false lets the name row shrink to its content and give up width, so the
            // native button on the right keeps its space.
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
                // Single line so a long name cannot push the header taller than the video area
                // expects.
                Text(
                    text = YouTubeUtils.getVideoDisplayName(cleanLocalPath),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1
                )
            }
            // The external-open button appears only when the path exists on disk at composition
            // time.
            if (videoFile.exists()) {
                // Remembered per file. Any failure from the desktop launcher, including platforms
                // where Desktop is unsupported, is printed and swallowed, so the click never
                // throws into the UI.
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

        // weight(1f) gives the video surface all height left after the header, time row and
        // controls.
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

        // While the slider is being dragged, the time label and thumb show the drag target instead
        // of the player time.
        val draggingTargetMs = sliderTargetMs.value
        val displayVideoTimeMs = draggingTargetMs?.toLong() ?: vlcTimeMs.value
        // Kept at 1 ms or more so the slider range 0..total is never empty while the player still
        // reports a duration of 0.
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

            // Same source choice as the time label, kept as Float for the slider.
            val currentSliderVal = draggingTargetMs ?: vlcTimeMs.value.toFloat()

            val slideRange = 0f..totalDurationMs.toFloat()

            val onValueChange = remember {
                { newValue: Float -> sliderTargetMs.value = newValue }
            }
            // Ends a drag by seeking to the dragged value. Clearing sliderTargetMs hands the
            // display back to vlcTimeMs, and writing vlcTimeMs right away keeps the thumb from
            // jumping back before the player reports its new time. If no drag value is held, the
            // seek goes to 0.
            val onValueChangeFinished = remember(playerComponent, onVideoTimeChanged) {
                { val finalMs = (sliderTargetMs.value ?: 0f).toLong(); sliderTargetMs.value = null; playerComponent.mediaPlayer().controls().setTime(finalMs); vlcTimeMs.value = finalMs; onVideoTimeChanged(finalMs); lastReportedVlcTimeMs.value = finalMs; lastReportedVlcMark.value = System.currentTimeMillis() }
            }

            // The player time can run past the reported duration, or the duration can still be 0.
            // Clamping keeps the value inside valueRange.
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
                // Keyed on isPlaying so the lambda always flips the current state. The choice
                // between pause and play follows the isPlaying parameter, not isVlcPlaying.
                val onClick = remember(playerComponent, isPlaying, onPlayPauseChanged) {
                    { if (isPlaying) {
                        playerComponent.mediaPlayer().controls().pause()
                    } else {
                        playerComponent.mediaPlayer().controls().play()
                    }
                    onPlayPauseChanged(!isPlaying)
                    isVlcPlaying.value = !isPlaying
                    // A pending initial pause target is dropped only when playback starts, so
                    // pressing play cancels it.
                    if (!isPlaying) initialPauseTargetMs.value = null }
                }
                IconButton(
                    onClick = onClick,
                    modifier = Modifier.size(28.dp).background(Color(0xFF334155), RoundedCornerShape(6.dp)).pointerHoverIcon(PointerIcon.Hand)
                ) {
                    // The icon follows isVlcPlaying, while the click decides from isPlaying. Both
                    // are set together on click, so they stay in step through this button.
                    Icon(
                        if (isVlcPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = "Play/Pause",
                        tint = Color.White,
                        modifier = Modifier.size(16.dp)
                    )
                }

                // Unmuting while the volume reads 0 restores it to 100, so unmuting never leaves
                // the audio silent. The volume is pushed to the player only when unmuted; muting
                // leaves volumePercent unchanged.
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

                // Every seek button below follows the same order: move the player, mirror the time
                // into vlcTimeMs, notify the caller, then store the target and the wall-clock
                // moment in lastReported*. That way the stored report matches the manual seek.
                // Back seeks stop at 0: from 7000 ms, "« 10s" lands on 0.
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
                // the duration reads 0, the target is therefore 0. From 59000 ms with a 60000 ms
                // duration, "2s ›" lands on 60000.
                val onClick4 = remember(playerComponent, onVideoTimeChanged) {
                    { val nextMs = (vlcTimeMs.value + 2000L).coerceAtMost(vlcDurationMs.value); playerComponent.mediaPlayer().controls().setTime(nextMs); vlcTimeMs.value = nextMs; onVideoTimeChanged(nextMs); lastReportedVlcTimeMs.value = nextMs; lastReportedVlcMark.value = System.currentTimeMillis() }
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

                // From 55000 ms with a 60000 ms duration, "10s »" lands on 60000.
                val onClick5 = remember(playerComponent, onVideoTimeChanged) {
                    { val nextMs = (vlcTimeMs.value + 10000L).coerceAtMost(vlcDurationMs.value); playerComponent.mediaPlayer().controls().setTime(nextMs); vlcTimeMs.value = nextMs; onVideoTimeChanged(nextMs); lastReportedVlcTimeMs.value = nextMs; lastReportedVlcMark.value = System.currentTimeMillis() }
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

                // Steps back one frame: it pauses first and marks isVlcPlaying false, so a frame
                // step always leaves the video paused. 33 ms is about one frame at 30 fps (1000 /
                // 30 ≈ 33.3).
                val onClick6 = remember(playerComponent, onVideoTimeChanged) {
                    { isVlcPlaying.value = false; playerComponent.mediaPlayer().controls().pause(); val backMs = (vlcTimeMs.value - 33L).coerceAtLeast(0L); playerComponent.mediaPlayer().controls().setTime(backMs); vlcTimeMs.value = backMs; onVideoTimeChanged(backMs); lastReportedVlcTimeMs.value = backMs; lastReportedVlcMark.value = System.currentTimeMillis() }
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

                // Same as the back step, but forward and capped at the raw duration.
                val onClick7 = remember(playerComponent, onVideoTimeChanged) {
                    { isVlcPlaying.value = false; playerComponent.mediaPlayer().controls().pause(); val nextMs = (vlcTimeMs.value + 33L).coerceAtMost(vlcDurationMs.value); playerComponent.mediaPlayer().controls().setTime(nextMs); vlcTimeMs.value = nextMs; onVideoTimeChanged(nextMs); lastReportedVlcTimeMs.value = nextMs; lastReportedVlcMark.value = System.currentTimeMillis() }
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
                    // The label drops the fraction, so only whole-number rates display correctly
                    // (2.0f shows as "2x").
                    for (rate in listOf(1.0f, 2.0f, 4.0f)) {
                        val isSelected = vlcPlaybackRate.value == rate
                        // Choosing any rate, including the one already selected, also mutes, sets
                        // volume to 0 and marks the player as not playing without calling pause.
                        // Because the volume is 0, the next unmute restores it to 100.
                        val onClick8 = remember(rate, playerComponent) {
                            { vlcPlaybackRate.value = rate; playerComponent.mediaPlayer().controls().setRate(rate); isMuted.value = true; volumePercent.value = 0f; isVlcPlaying.value = false }
                        }
                        Box(
                            modifier = Modifier
                                .background(if (isSelected) Color(0xFF334155) else Color.Transparent, RoundedCornerShape(3.dp))
                                .clickable(onClick = onClick8).pointerHoverIcon(PointerIcon.Hand)
                                .padding(horizontal = 4.dp, vertical = 2.dp)
                        ) {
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

            // The lap start is taken from vlcTimeMs, not from any drag target still held by the
            // slider.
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
