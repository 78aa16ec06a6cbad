/*
 * Serializable league roles, each with a display label and an emoji badge, plus a lenient text
 * parser.
 */
package com.garnonex.pitcrewhub.league.model

import kotlinx.serialization.Serializable

@Serializable
enum class LeagueRole(val label: String, val badge: String) {
    ADMIN("Admin", "👑 Admin"),
    PIT_CREW("Pit Crew", "🔧 Pit Crew"),
    STEWARD("Steward", "⚖️ Steward"),
    DRIVER("Driver", "🏁 Driver");

    companion object {
        /**
         * Matching ignores case; null or unmatched text, such as "pit crew", yields DRIVER instead
         * of throwing.
         */
        fun fromString(value: String?): LeagueRole =
            when (value?.uppercase()) {
                "ADMIN"    -> ADMIN
                "PIT_CREW" -> PIT_CREW
                "STEWARD"  -> STEWARD
                else       -> DRIVER
            }
    }
}
