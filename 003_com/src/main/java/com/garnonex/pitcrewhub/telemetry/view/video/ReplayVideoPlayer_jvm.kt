package com.garnonex.pitcrewhub.telemetry.view.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent

// Shows the VLC component in a Swing panel or, while the overlay is active, a paused notice.
@Composable
private fun VlcVideoSurface(
    playerComponent: CallbackMediaPlayerComponent,
    isOverlayActive: Boolean,
    modifier: Modifier = Modifier
) {
    if (!isOverlayActive) {
        // The SwingPanel reuses this same component, which must be made visible again because the
        // overlay branch hid it.
        val componentFactory = remember(playerComponent) { { playerComponent.apply { setVisible(true) } } }
        val onUpdate = remember { { component: CallbackMediaPlayerComponent -> component.setVisible(true) } }

        SwingPanel(
            factory = componentFactory,
            modifier = modifier,
            update = onUpdate
        )
    } else {
        // The heavyweight Swing component would paint over the overlay, so hide it
        playerComponent.setVisible(false)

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
 * Applies mute and volume, then picks an audio track if none is active.
 */
internal fun ensureAudioActive(
    mediaPlayer: MediaPlayer,
    isMuted: Boolean,
    volumePercent: Int
) {
    try {
        mediaPlayer.audio().setMute(isMuted)
        // Muting also forces the volume to 0. Otherwise the level is clamped, so 200 becomes 150
        // and -5 becomes 0.
        mediaPlayer.audio().setVolume(if (isMuted) 0 else volumePercent.coerceIn(0, 150))

        val tracks = mediaPlayer.audio().trackDescriptions()
        if (tracks != null && tracks.size > 1) {
            val currentTrack = mediaPlayer.audio().track()
            // A track id of zero or below counts as no usable track, so the first entry with a
            // positive id is chosen. Nothing is switched when only one track is listed.
            if (currentTrack <= 0) {
                val firstValidTrack = tracks.firstOrNull { it.id() > 0 }
                if (firstValidTrack != null) {
                    mediaPlayer.audio().setTrack(firstValidTrack.id())
                }
            }
        }
    } catch (e: Exception) {
        // Any exception is only printed, so callers never see a failure.
        println("VLC audio activation error: ${e.message}")
    }
}
