/*
 * Holds one saved dashboard as a serializable record; when decoded data omits them, layoutMode
 * defaults to "ROWS" and timestamp to zero.
 */
package com.garnonex.pitcrewhub

import kotlinx.serialization.Serializable

@Serializable
data class SavedDashboardLayout(
    val id: String,
    val name: String,
    val layout: List<List<String>>,
    val layoutMode: String = "ROWS",
    val timestamp: Long = 0L
)
