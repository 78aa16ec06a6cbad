/*
 * Holds a fixed catalog of replay cards, each with an id, a display name and a description, and
 * answers three kinds of query over it. availableCards filters the catalog against a map from card
 * id to feature flag; normalizeCardId rewrites a few alternate ids onto catalog ids; getCardName
 * combines the two lookups by normalizing first and then searching the catalog. All of the state
 * is built once when the object initializes and is never changed, so the methods can be called in
 * any order.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.FeatureFlag
import com.garnonex.pitcrewhub.FeatureFlags

object ReplayCardRegistry {
    /**
     * List order is the order callers receive from availableCards, because filter keeps it.
     * Lookups match ids exactly and case-sensitively, and find returns the first match, so a
     * duplicated id would hide every later entry with that id.
     */
    val ALL_CARDS = listOf(
        ReplayCardDefinition(
            id = "track_map",
            name = "Track Map",
            description = "Plots real-time track layout and vehicle position marker"
        ),
        ReplayCardDefinition(
            id = "gear",
            name = "Gear & Shift",
            description = "Active gear indicator and RPM rev bar"
        ),
        ReplayCardDefinition(
            id = "gear_led",
            name = "Gear & RPM (LED)",
            description = "Active gear indicator with LED dot rev lights"
        ),
        ReplayCardDefinition(
            id = "steering_wheel",
            name = "Steering Rotation",
            description = "Animated GT3 steering wheel and cornering angles"
        ),
        ReplayCardDefinition(
            id = "steering_history",
            name = "Wheel Angle History (5s)",
            description = "Center-zero rolling 5s trace of steering wheel turn angle (Right vs. Left)"
        ),
        ReplayCardDefinition(
            id = "tires",
            name = "Tyres Status",
            description = "Real-time temperatures, wear, and slip for all 4 tires"
        ),
        ReplayCardDefinition(
            id = "perfect_tires",
            name = "Perfect Tires Overlay",
            description = "Minimalist transparent overlay with 4 tire outlines and live temperatures"
        ),
        ReplayCardDefinition(
            id = "suspension",
            name = "Suspension (3D)",
            description = "Wireframe 3D car skeleton showing suspension travel, pitch and roll balance"
        ),
        ReplayCardDefinition(
            id = "timeline",
            name = "Pedal Inputs History (5s)",
            description = "Scrolling graph of throttle & brake pedal inputs"
        ),
        ReplayCardDefinition(
            id = "inputs",
            name = "Driver Inputs",
            description = "Real-time dual gauge bars for throttle & brake"
        ),
        ReplayCardDefinition(
            id = "speed",
            name = "Speedometer",
            description = "Digital vehicle speed gauge in km/h or mph"
        ),
        ReplayCardDefinition(
            id = "session_stats",
            name = "Session Info",
            description = "Current race position, lap count, and fastest lap"
        ),
        ReplayCardDefinition(
            id = "fuel",
            name = "Fuel Stats",
            description = "Fuel tank level, consumption, and remaining laps"
        ),
        ReplayCardDefinition(
            id = "lap_fuel",
            name = "Lap & Fuel Status",
            description = "Current lap, total laps, and fuel capacity/amount remaining"
        ),
        ReplayCardDefinition(
            id = "gear_history",
            name = "Gear History (10s)",
            description = "Timeline graph of gear shifts over time"
        ),
        ReplayCardDefinition(
            id = "turbo",
            name = "Turbo Boost",
            description = "Real-time turbocharger boost pressure gauge"
        ),
        ReplayCardDefinition(
            id = "centripetal_accel",
            name = "Centripetal Accel",
            description = "Real-time lateral G-force and cornering acceleration"
        ),
        ReplayCardDefinition(
            id = "engine_temps",
            name = "Engine Temps",
            description = "Live engine water and oil temperatures with colored warning levels"
        ),
        ReplayCardDefinition(
            id = "time_of_day",
            name = "Track Time & Sun",
            description = "Current in-game time of day, 24h clock, and solar atmospheric phase"
        ),
        ReplayCardDefinition(
            id = "time_trial",
            name = "Time Trial",
            description = "Displays best lap for current combination, target thresholds, and top 10 times"
        ),
        ReplayCardDefinition(
            id = "tire_slip",
            name = "Tire Slip & Lockup",
            description = "Per-wheel braking lockup, optimal traction bite, wheelspin %, and ABS/TCS trim"
        ),
        ReplayCardDefinition(
            id = "handling_balance",
            name = "Handling Balance",
            description = "Live Understeer vs. Neutral vs. Oversteer balance gauge and 5s trace"
        ),
        ReplayCardDefinition(
            id = "last_corner_coach",
            name = "Last Corner Coach",
            description = "Isolated corner split-delta, apex speed delta, and Top Opportunities tracker"
        ),
        ReplayCardDefinition(
            id = "trail_braking",
            name = "Trail-Braking & Brake Zone Analyzer",
            description = "Shark-fin brake release overlay, Peak Decel G, Bleed Smoothness %, ABS cut %, and coasting gap"
        ),
        ReplayCardDefinition(
            id = "micro_sectors",
            name = "Micro Sectors (16x)",
            description = "16-segment micro-sector progression and theoretical optimal lap breakdown"
        )
    )

    /**
     * Map of feature flags for cards. If a card is only available when a specific flag is set.
     * Default is empty (all cards available).
     */
    private val FLAG_GATED_CARDS: Map<String, FeatureFlag> = mapOf()

    /**
     * Gets the cards that are currently allowed/visible given the active feature flags.
     */
    fun availableCards(): List<ReplayCardDefinition> {
        // Builds a new list each call, so callers can hold it without it changing when flags
        // change later.
        return ALL_CARDS.filter { def ->
            val flag = FLAG_GATED_CARDS[def.id]
            // A card whose id has no entry in the map passes without consulting FeatureFlags at
            // all. Only gated ids depend on FeatureFlags.isEnabled, so with an empty map every
            // card in ALL_CARDS is returned.
            flag == null || FeatureFlags.isEnabled(flag)
        }
    }

    /**
     * Maps alternate card IDs to the IDs used in [ALL_CARDS].
     */
    fun normalizeCardId(cardId: String): String {
        // Only one step of mapping is applied, so an alias target must itself be a catalog id. Any
        // other input comes back unchanged, for example "speed" stays "speed" and an unknown "foo"
        // stays "foo".
        return when (cardId) {
            "g_force" -> "centripetal_accel"
            "car_gauges" -> "gear"
            "pedal_history" -> "timeline"
            else -> cardId
        }
    }

    /**
     * Searches ALL_CARDS rather than availableCards, so a card hidden by a flag still resolves to
     * its name.
     */
    fun getCardName(cardId: String): String {
        val normalized = normalizeCardId(cardId)
        // Example: "g_force" normalizes to "centripetal_accel" and returns "Centripetal Accel". An
        // id found nowhere returns the caller's original string rather than the normalized one, so
        // the result is never null or empty unless the input was.
        return ALL_CARDS.find { it.id == normalized }?.name ?: cardId
    }
}
