/*
 * Disposal result for a DisposableEffect that stops voice listening when the effect is disposed,
 * but only if listening is active.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.DisposableEffectResult
import com.garnonex.pitcrewhub.VoiceActivationManager

private class VoiceListeningDisposable : DisposableEffectResult {
    override fun dispose() {
        if (VoiceActivationManager.isListening()) {
            VoiceActivationManager.stopListening()
        }
    }
}
