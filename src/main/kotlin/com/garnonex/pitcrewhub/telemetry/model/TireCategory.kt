/*
 * Names five tire categories, each carrying a human-readable display label.
 */
package com.garnonex.pitcrewhub.telemetry.model

enum class TireCategory(val displayName: String) {
    RACING("Racing"),
    WET("Wet / Weather"),
    SPORTS("Sports"),
    COMFORT("Comfort"),
    OFFROAD("Dirt & Snow")
}
