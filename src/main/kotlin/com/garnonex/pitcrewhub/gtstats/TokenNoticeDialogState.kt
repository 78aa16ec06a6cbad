/*
 * Immutable value pairing a dialog title and message with an isExpired flag.
 */
package com.garnonex.pitcrewhub.gtstats

data class TokenNoticeDialogState(
    val title: String,
    val message: String,
    val isExpired: Boolean
)
