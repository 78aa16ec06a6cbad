package com.garnonex.pitcrewhub.telemetry.view

/** Tire/suspension loads per wheel: front-left, front-right, rear-left, rear-right. */
data class TireSuspensionLoads(
    val fl: Float = 0f,
    val fr: Float = 0f,
    val rl: Float = 0f,
    val rr: Float = 0f,
)
