/*
 * Tears down a replay player when its Compose effect is disposed: it detaches the listener, stops
 * playback, then releases the component, printing any Exception instead of throwing it.
 */
package com.garnonex.pitcrewhub.telemetry.view.video

import androidx.compose.runtime.DisposableEffectResult
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent

/**
 * Releases the replay player when the composable effect is disposed.
 */
class ReplayVideoPlayerDisposable(
    private val playerComponent: CallbackMediaPlayerComponent,
    private val listener: ReplayVideoPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Detaching first means the listener receives no events, such as stopped, from the
            // stop and release below.
            playerComponent.mediaPlayer().events().removeMediaPlayerEventListener(listener)
            playerComponent.mediaPlayer().controls().stop()
            playerComponent.release()
        } catch (e: Exception) {
            println("Error releasing VLC player: ${e.message}")
        }
    }
}
