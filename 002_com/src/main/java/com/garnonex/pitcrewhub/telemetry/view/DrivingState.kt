package com.garnonex.pitcrewhub.telemetry.view

/**
 * Has no idle or unknown value, so each sample must map to one of these three.
 */
enum class DrivingState { ACCELERATING, BRAKING, COASTING }
