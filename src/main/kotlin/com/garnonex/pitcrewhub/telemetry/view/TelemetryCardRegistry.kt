/*
 * Defines the dashboard's card catalogue: each card has a string id, display name, description and
 * picker thumbnail, and lookups go through find by exact id. telemetryCardCategoryFor sorts ids
 * into reference-required, reference-enhanced and generic groups by matching the same id strings,
 * so an id renamed in the list but not there falls back to generic. The thumbnail composables at
 * the end draw a shared tile that shows the card's name on a tinted background. Each card has its
 * own tile function, and each label repeats the card's name from the catalogue.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The dashboard's card catalogue, in the card picker's order; each card's thumbnail is the card
 * selector's lambda for it.
 */
object TelemetryCardRegistry {
    /**
     * Every thumbnail in the list is a property read from this one object, so a card whose
     * property name is not found there fails to compile rather than at runtime.
     */
    private val thumbnails = `ComposableSingletons$TelemetryCardSelectorScreenKt`

    /**
     * Ids must stay unique, because find returns the first match and later duplicates would never
     * be found. The ids are matched as plain strings elsewhere too: "fuel_strategy" maps to
     * REFERENCE_ENHANCED, while "fuel" falls through to GENERIC_TELEMETRY.
     */
    val ALL_CARDS: List<TelemetryCardDef> = listOf(
        TelemetryCardDef("speed", "Speedometer", "Digital vehicle speed gauge in km/h or mph", thumbnail = thumbnails.speedometerThumbnail),
        TelemetryCardDef("session_stats", "Session Info", "Current race position, lap count, and fastest lap", thumbnail = thumbnails.sessionStatsThumbnail),
        TelemetryCardDef("fuel", "Fuel Stats", "Fuel tank level, consumption, and remaining laps", thumbnail = thumbnails.fuelThumbnail),
        TelemetryCardDef("fuel_strategy", "Fuel Strategy", "Laps of fuel left against laps to go, with the fuel to save per lap", thumbnail = thumbnails.fuelStrategyThumbnail),
        TelemetryCardDef("gear", "Gear & Shift", "Active gear indicator and RPM rev bar", thumbnail = thumbnails.gearRpmThumbnail),
        TelemetryCardDef("gear_led", "Gear & RPM (LED)", "Active gear indicator with LED dot rev lights", thumbnail = thumbnails.gearLedThumbnail),
        TelemetryCardDef("lap_history", "Lap History", "Current lap time and the times of the laps driven", thumbnail = thumbnails.lapHistoryThumbnail),
        TelemetryCardDef("tires", "Tyres Status", "Real-time temperatures, wear, and slip for all 4 tires", thumbnail = thumbnails.tiresThumbnail),
        TelemetryCardDef("perfect_tires", "Perfect Tires Overlay", "Minimalist transparent overlay with 4 tire outlines and live temperatures", thumbnail = thumbnails.perfectTiresThumbnail),
        TelemetryCardDef("timeline", "Pedal Inputs History (5s)", "Scrolling graph of throttle & brake pedal inputs", thumbnail = thumbnails.pedalTimelineThumbnail),
        TelemetryCardDef("inputs", "Driver Inputs", "Real-time dual gauge bars for throttle & brake", thumbnail = thumbnails.pedalInputsThumbnail),
        TelemetryCardDef("turbo", "Turbo Boost", "Real-time turbocharger boost pressure gauge", thumbnail = thumbnails.turboThumbnail),
        TelemetryCardDef("steering_wheel", "Steering Rotation", "Animated GT3 steering wheel and cornering angles", thumbnail = thumbnails.wheelThumbnail),
        TelemetryCardDef("steering_history", "Wheel Angle History (5s)", "Center-zero rolling 5s trace of steering wheel turn angle (Right vs. Left)", thumbnail = thumbnails.steeringHistoryThumbnail),
        TelemetryCardDef("gear_history", "Gear History (10s)", "Timeline graph of gear shifts over time", thumbnail = thumbnails.gearHistoryThumbnail),
        TelemetryCardDef("track_map", "Track Map", "Plots real-time track layout and vehicle position marker", thumbnail = thumbnails.trackMapThumbnail),
        TelemetryCardDef("stint_delta", "Stint Delta", "Live delta to the stint's best lap or the reference lap", thumbnail = thumbnails.stintDeltaThumbnail),
        TelemetryCardDef("simple_delta", "Simple Delta", "One large live delta against the best lap", thumbnail = thumbnails.simpleDeltaThumbnail),
        TelemetryCardDef("centripetal_accel", "Centripetal Accel", "Real-time lateral G-force and cornering acceleration", thumbnail = thumbnails.centripetalAccelerationThumbnail),
        TelemetryCardDef("engine_temps", "Engine Temps", "Live engine water and oil temperatures with colored warning levels", thumbnail = thumbnails.engineTempsThumbnail),
        TelemetryCardDef("time_of_day", "Track Time & Sun", "Current in-game time of day, 24h clock, and solar atmospheric phase", thumbnail = thumbnails.timeOfDayThumbnail),
        TelemetryCardDef("dr_status", "DR Status", "Driver rating and sportsmanship rating from the game stats", thumbnail = thumbnails.drStatusThumbnail),
        TelemetryCardDef("dr_trend", "DR Trend", "Driver rating points over the last days", thumbnail = thumbnails.drTrendThumbnail),
        TelemetryCardDef("time_trial", "Time Trial", "Displays best lap for current combination, target thresholds, and top 10 times", thumbnail = thumbnails.timeTrialThumbnail),
        TelemetryCardDef("suspension", "Suspension (3D)", "Wireframe 3D car skeleton showing suspension travel, pitch and roll balance", thumbnail = thumbnails.suspensionThumbnail),
        TelemetryCardDef("tire_slip", "Tire Slip & Lockup", "Per-wheel braking lockup, optimal traction bite, wheelspin %, and ABS/TCS trim", thumbnail = thumbnails.tireSlipThumbnail),
        TelemetryCardDef("handling_balance", "Handling Balance", "Live Understeer vs. Neutral vs. Oversteer balance gauge and 5s trace", thumbnail = thumbnails.handlingBalanceThumbnail),
        TelemetryCardDef("last_corner_coach", "Last Corner Coach", "Isolated corner split-delta, apex speed delta, and Top Opportunities tracker", thumbnail = thumbnails.lastCornerCoachThumbnail),
        TelemetryCardDef("trail_braking", "Trail-Braking & Brake Zone Analyzer", "Shark-fin brake release overlay, Peak Decel G, Bleed Smoothness %, ABS cut %, and coasting gap", thumbnail = thumbnails.trailBrakingThumbnail),
        TelemetryCardDef("micro_sectors", "Micro Sectors (16x)", "16-segment micro-sector progression and theoretical optimal lap breakdown", thumbnail = thumbnails.microSectorsThumbnail),
    )

    /**
     * A linear scan with exact, case-sensitive comparison; find("fuel") returns the third entry,
     * and an unknown or differently cased id such as "Fuel" returns null.
     */
    fun find(id: String): TelemetryCardDef? = ALL_CARDS.find { it.id == id }
}

/** Which cards need a reference lap, which gain from one, and which work on their own. */
fun telemetryCardCategoryFor(id: String): TelemetryCardCategory = when (id) {
    "stint_delta", "simple_delta", "micro_sectors", "last_corner_coach" -> TelemetryCardCategory.REFERENCE_REQUIRED
    "track_map", "time_trial", "trail_braking", "fuel_strategy" -> TelemetryCardCategory.REFERENCE_ENHANCED
    else -> TelemetryCardCategory.GENERIC_TELEMETRY
}

/** A card picker thumbnail: a plain tile in the card's colour with its name. */
@Composable
private fun CardThumbnailTile(label: String, color: Color) {
    // The tile fills whatever size the picker gives it. The background is applied before the
    // padding, so the tint covers the full area and only the label is inset by 6dp. At 35% alpha
    // the tint stays light enough for the white label.
    Box(
        modifier = Modifier.fillMaxSize().background(color.copy(alpha = 0.35f), RoundedCornerShape(8.dp)).padding(6.dp),
        contentAlignment = Alignment.Center
    ) {
        // Centred and allowed to wrap, so long names such as the trail-braking one break over
        // several lines inside the inset instead of being clipped on one line.
        Text(label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/**
 * Each wrapper below only passes its card's name and accent colour to the shared tile. The label
 * text repeats the name in ALL_CARDS, so renaming a card means changing both strings.
 */
@Composable
internal fun SpeedometerThumbnail() = CardThumbnailTile("Speedometer", Color(0xFF38BDF8))

@Composable
internal fun SessionStatsThumbnail() = CardThumbnailTile("Session Info", Color(0xFF10B981))

@Composable
internal fun FuelThumbnail() = CardThumbnailTile("Fuel Stats", Color(0xFFF59E0B))

@Composable
internal fun FuelStrategyThumbnail() = CardThumbnailTile("Fuel Strategy", Color(0xFFD97706))

@Composable
internal fun GearRpmThumbnail() = CardThumbnailTile("Gear & Shift", Color(0xFFEF4444))

@Composable
internal fun GearLedThumbnail() = CardThumbnailTile("Gear & RPM (LED)", Color(0xFFF43F5E))

@Composable
internal fun LapHistoryThumbnail() = CardThumbnailTile("Lap History", Color(0xFF8B5CF6))

/**
 * The label keeps the card's "Tyres" spelling, even though neighbouring thumbnails use "Tire".
 */
@Composable
internal fun TiresThumbnail() = CardThumbnailTile("Tyres Status", Color(0xFF22C55E))

@Composable
internal fun PerfectTiresThumbnail() = CardThumbnailTile("Perfect Tires Overlay", Color(0xFF14B8A6))

@Composable
internal fun PedalTimelineThumbnail() = CardThumbnailTile("Pedal Inputs History (5s)", Color(0xFF84CC16))

@Composable
internal fun PedalInputsThumbnail() = CardThumbnailTile("Driver Inputs", Color(0xFF65A30D))

@Composable
internal fun TurboThumbnail() = CardThumbnailTile("Turbo Boost", Color(0xFF0EA5E9))

@Composable
internal fun WheelThumbnail() = CardThumbnailTile("Steering Rotation", Color(0xFF6366F1))

@Composable
internal fun SteeringHistoryThumbnail() = CardThumbnailTile("Wheel Angle History (5s)", Color(0xFF4F46E5))

@Composable
internal fun GearHistoryThumbnail() = CardThumbnailTile("Gear History (10s)", Color(0xFFDC2626))

@Composable
internal fun TrackMapThumbnail() = CardThumbnailTile("Track Map", Color(0xFF0891B2))

@Composable
internal fun StintDeltaThumbnail() = CardThumbnailTile("Stint Delta", Color(0xFFEAB308))

@Composable
internal fun SimpleDeltaThumbnail() = CardThumbnailTile("Simple Delta", Color(0xFFCA8A04))

@Composable
internal fun CentripetalAccelerationThumbnail() = CardThumbnailTile("Centripetal Accel", Color(0xFFA855F7))

@Composable
internal fun EngineTempsThumbnail() = CardThumbnailTile("Engine Temps", Color(0xFFF97316))

@Composable
internal fun TimeOfDayThumbnail() = CardThumbnailTile("Track Time & Sun", Color(0xFFFACC15))

@Composable
internal fun DrStatusThumbnail() = CardThumbnailTile("DR Status", Color(0xFF3B82F6))

@Composable
internal fun DrTrendThumbnail() = CardThumbnailTile("DR Trend", Color(0xFF2563EB))

@Composable
internal fun TimeTrialThumbnail() = CardThumbnailTile("Time Trial", Color(0xFFE11D48))

@Composable
internal fun SuspensionThumbnail() = CardThumbnailTile("Suspension (3D)", Color(0xFF64748B))

@Composable
internal fun TireSlipThumbnail() = CardThumbnailTile("Tire Slip & Lockup", Color(0xFF059669))

@Composable
internal fun HandlingBalanceThumbnail() = CardThumbnailTile("Handling Balance", Color(0xFFDB2777))

@Composable
internal fun LastCornerCoachThumbnail() = CardThumbnailTile("Last Corner Coach", Color(0xFF9333EA))

/**
 * This is the longest label, and the one most likely to wrap to several lines at 11sp.
 */
@Composable
internal fun TrailBrakingThumbnail() = CardThumbnailTile("Trail-Braking & Brake Zone Analyzer", Color(0xFFB91C1C))

/**
 * Matches the last entry in ALL_CARDS. A new card needs an entry there, a category case if it uses
 * a reference lap, and its own tile here.
 */
@Composable
internal fun MicroSectorsThumbnail() = CardThumbnailTile("Micro Sectors (16x)", Color(0xFF0D9488))
