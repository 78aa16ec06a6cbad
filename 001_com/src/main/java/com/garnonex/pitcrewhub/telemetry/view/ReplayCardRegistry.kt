/*
 * Holds a fixed catalogue of replay dashboard cards, each built from three strings: a snake_case
 * key, a display title and a one-line description. The list is built once, when the object is
 * first used, and is read-only after that.
 */
package com.garnonex.pitcrewhub.telemetry.view

/**
 * As an object, it has a single shared instance for every caller, so the list is never rebuilt.
 */
object ReplayCardRegistry {
    /**
     * There are fifteen entries, and every key is different. listOf keeps this order, so anything
     * that iterates the list gets the cards in this sequence. Nothing here checks that keys are
     * unique, so a new entry's key has to be checked by hand.
     */
    val ALL_CARDS = listOf(
        ReplayCardDefinition("track_map", "Track Map", "Plots real-time track layout and vehicle position marker"),
        ReplayCardDefinition("gear", "Gear & Shift", "Active gear indicator and RPM rev bar"),
        ReplayCardDefinition("gear_led", "Gear & RPM (LED)", "Active gear indicator with LED dot rev lights"),
        ReplayCardDefinition("steering_wheel", "Steering Rotation", "Animated GT3 steering wheel and cornering angles"),
        ReplayCardDefinition("tires", "Tyres Status", "Real-time temperatures, wear, and slip for all 4 tires"),
        ReplayCardDefinition("timeline", "Pedal Inputs History (10s)", "Scrolling graph of throttle & brake pedal inputs"),
        ReplayCardDefinition("inputs", "Driver Inputs", "Real-time dual gauge bars for throttle & brake"),
        ReplayCardDefinition("speed", "Speedometer", "Digital vehicle speed gauge in km/h or mph"),
        ReplayCardDefinition("session_stats", "Session Info", "Current race position, lap count, and fastest lap"),
        ReplayCardDefinition("fuel", "Fuel Stats", "Fuel tank level, consumption, and remaining laps"),
        ReplayCardDefinition("lap_fuel", "Lap & Fuel Status", "Current lap, total laps, and fuel capacity/amount remaining"),
        ReplayCardDefinition("gear_history", "Gear History (10s)", "Timeline graph of gear shifts over time"),
        ReplayCardDefinition("turbo", "Turbo Boost", "Real-time turbocharger boost pressure gauge"),
        ReplayCardDefinition("centripetal_accel", "Centripetal Accel", "Real-time lateral G-force and cornering acceleration"),
        ReplayCardDefinition("engine_temps", "Engine Temps", "Live engine water and oil temperatures with colored warning levels")
    )
}
