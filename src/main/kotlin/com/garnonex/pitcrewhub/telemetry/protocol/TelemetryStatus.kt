/*
 * Lists the connection states a telemetry link can report.
 */
package com.garnonex.pitcrewhub.telemetry.protocol

enum class TelemetryStatus { Disconnected, Connecting, Connected, NoSignal }
