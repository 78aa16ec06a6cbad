/*
 * Models navigation menu entries as a closed hierarchy in which a Destination is a single entry
 * and a Group bundles Destinations.
 */
package com.garnonex.pitcrewhub.navigation

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.garnonex.pitcrewhub.AppScreen

sealed class NavigationItem {
    data class Destination(
        val title: String,
        val icon: ImageVector,
        val targetScreen: AppScreen? = null,
        val isSubItem: Boolean = false,
        val isPro: Boolean = false,
        val tintColor: Color? = null,
        val action: (() -> Unit)? = null
    ) : NavigationItem()

    /**
     * Children are typed as Destination, so a Group can never contain another Group.
     */
    data class Group(
        val title: String,
        val icon: ImageVector,
        val children: List<Destination>
    ) : NavigationItem()
}
