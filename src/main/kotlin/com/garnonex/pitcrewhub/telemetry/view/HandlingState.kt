/*
 * Categories a handling-balance reading can be classified into.
 */
package com.garnonex.pitcrewhub.telemetry.view

enum class HandlingState { UNDERSTEER, NEUTRAL, OVERSTEER, COUNTER_STEER, STRAIGHT }
