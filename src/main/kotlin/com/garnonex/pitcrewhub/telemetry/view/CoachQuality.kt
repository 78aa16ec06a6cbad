/*
 * Three-level coaching rating, used as BrakeZoneSummary's execution quality.
 */
package com.garnonex.pitcrewhub.telemetry.view

enum class CoachQuality { EXCELLENT, GOOD, NEEDS_WORK }
