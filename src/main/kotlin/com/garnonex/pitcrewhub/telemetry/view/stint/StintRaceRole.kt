/*
 * Enumerates a qualifying role and eight race stint roles, each carrying a stored code, a display
 * name and an ARGB badge color, and maps either a code string or a one-based stint number back to
 * a role.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.ui.graphics.Color

enum class StintRaceRole(val code: String, val displayName: String, val badgeColor: Color) {
    QUALI("QUALI", "Qualifying", Color(0xFF8B5CF6)),
    RACE_STINT_1("RACE_STINT_1", "Race Stint 1", Color(0xFF0284C7)),
    RACE_STINT_2("RACE_STINT_2", "Race Stint 2", Color(0xFF0EA5E9)),
    RACE_STINT_3("RACE_STINT_3", "Race Stint 3", Color(0xFF38BDF8)),
    RACE_STINT_4("RACE_STINT_4", "Race Stint 4", Color(0xFF7DD3FC)),
    RACE_STINT_5("RACE_STINT_5", "Race Stint 5", Color(0xFFBAE6FD)),
    RACE_STINT_6("RACE_STINT_6", "Race Stint 6", Color(0xFF10B981)),
    RACE_STINT_7("RACE_STINT_7", "Race Stint 7", Color(0xFFF59E0B)),
    RACE_STINT_8("RACE_STINT_8", "Race Stint 8", Color(0xFFA855F7));

    companion object {
        /**
         * Compares the code against each entry's stored code, ignoring case, so "quali" gives
         * QUALI; null or unknown input such as "x" falls back to RACE_STINT_1.
         */
        fun fromCode(code: String?): StintRaceRole {
            return entries.firstOrNull { it.code.equals(code, ignoreCase = true) }
                ?: RACE_STINT_1
        }

        /**
         * Zero, negative numbers and anything above 7 all give RACE_STINT_8, and QUALI is never
         * returned.
         */
        fun forRaceStintIndex(oneBasedIndex: Int): StintRaceRole = when (oneBasedIndex) {
            1 -> RACE_STINT_1
            2 -> RACE_STINT_2
            3 -> RACE_STINT_3
            4 -> RACE_STINT_4
            5 -> RACE_STINT_5
            6 -> RACE_STINT_6
            7 -> RACE_STINT_7
            else -> RACE_STINT_8
        }
    }
}
