/*
 * Enumerates pending actions; RESET_SESSION is the only value defined.
 */
package com.garnonex.pitcrewhub.telemetry.view

enum class PendingAction {
    RESET_SESSION
}
