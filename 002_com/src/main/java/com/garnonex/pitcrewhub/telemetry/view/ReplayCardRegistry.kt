/*
 * Holds the fixed catalogue of replay cards and resolves card ids to display names. getCardName
 * first passes an id through normalizeCardId, which maps three alias ids to catalogue ids, and
 * then searches ALL_CARDS for a matching id.
 */
package com.garnonex.pitcrewhub.telemetry.view

object ReplayCardRegistry {
    /**
     * Every id in this list is distinct, so find in getCardName matches at most one entry. Ids are
     * compared exactly, including case.
     */
    val ALL_CARDS = listOf(
        ReplayCardDefinition("track_map", "Track Map", "Plots real-time track layout and vehicle position marker"),
        ReplayCardDefinition("gear", "Gear & Shift", "Active gear indicator and RPM rev bar"),
        ReplayCardDefinition("gear_led", "Gear & RPM (LED)", "Active gear indicator with LED dot rev lights"),
        ReplayCardDefinition("steering_wheel", "Steering Rotation", "Animated GT3 steering wheel and cornering angles"),
        ReplayCardDefinition("tires", "Tyres Status", "Real-time temperatures, wear, and slip for all 4 tires"),
        ReplayCardDefinition("perfect_tires", "Perfect Tires Overlay", "Minimalist transparent overlay with 4 tire outlines and live temperatures"),
        ReplayCardDefinition("timeline", "Pedal Inputs History (5s)", "Scrolling graph of throttle & brake pedal inputs"),
        ReplayCardDefinition("inputs", "Driver Inputs", "Real-time dual gauge bars for throttle & brake"),
        ReplayCardDefinition("speed", "Speedometer", "Digital vehicle speed gauge in km/h or mph"),
        ReplayCardDefinition("session_stats", "Session Info", "Current race position, lap count, and fastest lap"),
        ReplayCardDefinition("fuel", "Fuel Stats", "Fuel tank level, consumption, and remaining laps"),
        ReplayCardDefinition("lap_fuel", "Lap & Fuel Status", "Current lap, total laps, and fuel capacity/amount remaining"),
        ReplayCardDefinition("gear_history", "Gear History (10s)", "Timeline graph of gear shifts over time"),
        ReplayCardDefinition("turbo", "Turbo Boost", "Real-time turbocharger boost pressure gauge"),
        ReplayCardDefinition("centripetal_accel", "Centripetal Accel", "Real-time lateral G-force and cornering acceleration"),
        ReplayCardDefinition("engine_temps", "Engine Temps", "Live engine water and oil temperatures with colored warning levels"),
        ReplayCardDefinition("time_of_day", "Track Time & Sun", "Current in-game time of day, 24h clock, and solar atmospheric phase"),
        ReplayCardDefinition("time_trial", "Time Trial", "Displays best lap for current combination, target thresholds, and top 10 times")
    )

    /**
     * Only the three listed aliases are rewritten. Any other string, whether empty, unknown or
     * already canonical, is returned unchanged. For example, "g_force" becomes
     * "centripetal_accel".
     */
    fun normalizeCardId(cardId: String): String {
        return when (cardId) {
            "pedal_history" -> "timeline"
            "car_gauges" -> "gear"
            "g_force" -> "centripetal_accel"
            else -> cardId
        }
    }

    /**
     * When no card matches, this returns the caller's original id rather than the normalized one.
     * For example, "pedal_history" resolves to "Pedal Inputs History (5s)", while "foo" returns
     * "foo".
     */
    fun getCardName(cardId: String): String {
        val normalized = normalizeCardId(cardId)
        return ALL_CARDS.find { it.id == normalized }?.name ?: cardId
    }
}
