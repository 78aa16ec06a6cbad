/*
 * Enumerates pending actions, with session reset as its single value.
 */
package com.garnonex.pitcrewhub.telemetry.view

enum class PendingAction {
    RESET_SESSION
}
