package com.garnonex.pitcrewhub.telemetry.view

/**
 * Per-sector colour state of a micro sector.
 */
enum class MicroSectorStatus { PURPLE_BEST, GREEN_SOLID, AMBER_SLOWER, RED_LOSS, ACTIVE_CYAN, PENDING }
