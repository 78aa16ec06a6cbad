/*
 * Holds compile-time constants for the about screen: the app name and version strings, creator
 * text, the app description and community link targets. Because these are const vals, Kotlin
 * inlines them wherever they are used, so any change takes effect only after the callers are
 * recompiled.
 */
package com.garnonex.pitcrewhub.about.model

object AboutMetadata {
    const val APP_NAME = "Pit Crew Hub"
    /**
     * This is the same number as SEMANTIC_VERSION with a v prefix, so update both together when
     * the version changes.
     */
    const val APP_VERSION = "v4.0.0"
    const val SEMANTIC_VERSION = "4.0.0"

    // URLs for Wikipedia citations
    const val BETA_URL = "https://en.wikipedia.org/wiki/Software_release_life_cycle#Beta"
    const val ALPHA_URL = "https://en.wikipedia.org/wiki/Software_release_life_cycle#Alpha"

    // Creator info
    const val CREATOR_NAME = "J. Doe"
    const val CREATOR_TITLE = "Chasing that perfect clean racing battle high in Gran Turismo"
    const val CREATOR_BIO =
        "Washed driver, passionate aobut GT7. Building the best companion tool for racing and fun."

    const val APP_DESCRIPTION =
        "Pit Crew Hub connects directly to GT7 (PS4/PS5), in the same network, without any further configuration. Provides professional-grade telemetry tools and community driven features on Desktop, iOS, and Android."

    // Community Links
    const val PATREON_URL = "https://membership.example/join"
    const val DISCORD_URL = "https://chat.example/invite"
}
