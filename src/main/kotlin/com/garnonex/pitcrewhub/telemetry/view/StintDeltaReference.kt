package com.garnonex.pitcrewhub.telemetry.view

// ─────────────────────────────────────────────────────────────────────────────
// Stint Delta math — the reusable comparison engine.
//
// A reference is just a (best-lap time, best lap number, best lap's per-step
// distance profile).
// ─────────────────────────────────────────────────────────────────────────────
internal data class StintDeltaReference(
    val bestLapTimeMs: Int,
    val bestLapNumber: Int,
    val bestTrace: List<LapDistancePoint>
)
