/*
 * Models navigation menu entries as a closed set, where each entry either opens one AppScreen as a
 * Destination or gathers Destinations under a Group.
 */
package com.garnonex.pitcrewhub.navigation

import androidx.compose.ui.graphics.vector.ImageVector
import com.garnonex.pitcrewhub.AppScreen

sealed class NavigationItem {
    data class Destination(
        val title: String,
        val icon: ImageVector,
        val targetScreen: AppScreen,
        val isSubItem: Boolean = false,
        val isPro: Boolean = false
    ) : NavigationItem()

    /**
     * Children are Destinations only, so a Group cannot hold another Group and menus nest one
     * level deep.
     */
    data class Group(
        val title: String,
        val icon: ImageVector,
        val children: List<Destination>
    ) : NavigationItem()
}
