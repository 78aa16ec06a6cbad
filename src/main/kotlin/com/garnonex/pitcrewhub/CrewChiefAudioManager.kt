package com.garnonex.pitcrewhub

/**
 * The crew chief's voice choices: the engine and pack used when none is saved.
 */
object CrewChiefAudioManager {
    const val VOICE_ENGINE_SYSTEM = "SYSTEM"
    const val VOICE_PACK_DEFAULT = "en_US-male"
}
