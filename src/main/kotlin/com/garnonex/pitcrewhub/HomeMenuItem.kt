/*
 * Holds the data for one home menu entry, including a composable thumbnail the UI invokes to draw
 * it.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Only four fields are required; requiresDiscord and isFlagship default to true.
 */
data class HomeMenuItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val screen: AppScreen? = null,
    val isWip: Boolean = false,
    val isShareTrigger: Boolean = false,
    val requiresDiscord: Boolean = true,
    val isPro: Boolean = false,
    val showDiscord: Boolean = false,
    val showBadge: Boolean = false,
    val isFlagship: Boolean = true,
    val onClick: (() -> Unit)? = null,
    val thumbnail: @Composable () -> Unit
)
