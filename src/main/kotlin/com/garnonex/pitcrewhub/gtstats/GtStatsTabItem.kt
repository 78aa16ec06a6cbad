/*
 * Bundles an id, a title and a vector icon as one immutable value with data-class equality.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.ui.graphics.vector.ImageVector

data class GtStatsTabItem(
    val id: String,
    val title: String,
    val icon: ImageVector
)
