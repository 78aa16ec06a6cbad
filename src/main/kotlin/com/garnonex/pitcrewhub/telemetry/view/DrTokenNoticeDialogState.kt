/*
 * Holds the title, message and expiry flag for a token notice dialog.
 */
package com.garnonex.pitcrewhub.telemetry.view

data class DrTokenNoticeDialogState(
    val title: String,
    val message: String,
    val isExpired: Boolean
)
