/*
 * Collects fixed strings for an about screen: app name, release label, creator name, title and
 * bio, app description, and external links. Each is a compile-time constant with no logic, so
 * callers read the values directly.
 */
package com.garnonex.pitcrewhub.about.model

object AboutMetadata {
    const val APP_NAME = "Pit Crew Hub"
    const val APP_VERSION = "v3.0.0 G.A (General Available)"
    /**
     * The beta and alpha links point to the same page and differ only in the section fragment.
     */
    const val BETA_URL = "https://en.wikipedia.org/wiki/Software_release_life_cycle#Beta"
    const val ALPHA_URL = "https://en.wikipedia.org/wiki/Software_release_life_cycle#Alpha"
    const val CREATOR_NAME = "A. Sample"
    const val CREATOR_TITLE = "Chasing that perfect clean racing battle high in Gran Turismo"
    const val CREATOR_BIO = "Washed driver, passionate aobut GT7. Building the best companion tool for racing and fun."
    const val APP_DESCRIPTION = "Pit Crew Hub connects directly to GT7 (PS4/PS5), in the same network, without any further configuration. Provides professional-grade telemetry tools and community driven features on Desktop, iOS, and Android."
    const val PATREON_URL = "https://patreon.example/creator"
    const val DISCORD_URL = "https://discord.example/invite"
}
