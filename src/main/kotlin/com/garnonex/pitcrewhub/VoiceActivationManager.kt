package com.garnonex.pitcrewhub

/**
 * Listening state of the voice-command recognizer. Audio output pauses listening while it plays
 * (incrementAudioOutput) and resumes it after; a paused or stopped manager hears nothing.
 */
object VoiceActivationManager {
    @Volatile
    private var listening = false

    @Volatile
    private var paused = false

    fun isListening(): Boolean = listening && !paused

    fun stopListening() {
        listening = false
    }

    fun pauseListening() {
        paused = true
    }

    fun resumeListening() {
        paused = false
    }
}
