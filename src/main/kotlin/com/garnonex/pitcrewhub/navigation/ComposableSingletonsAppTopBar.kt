package com.garnonex.pitcrewhub.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * ComposableSingletons for AppTopBar
 * Cached Composable lambdas to prevent unnecessary recompositions
 */
internal object ComposableSingletonsAppTopBar {
    
    // Empty actions
    val emptyActions: @Composable RowScope.() -> Unit = {
        // Empty composable
    }
    
    // Hamburger menu icon
    val menuIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Default.Menu,
            contentDescription = "Open Navigation Menu",
            modifier = androidx.compose.ui.Modifier.size(24.dp),
            tint = Color.White
        )
    }
    
    // Back arrow icon
    val backIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = androidx.compose.ui.Modifier.size(22.dp),
            tint = Color.White
        )
    }
    
    // Home icon
    val homeIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Default.Home,
            contentDescription = "Go to Home Screen",
            modifier = androidx.compose.ui.Modifier.size(22.dp),
            tint = Color.White
        )
    }
    
    // Second set of menu, back and home icons
    val menuIconCopy: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Default.Menu,
            contentDescription = "Open Navigation Menu",
            modifier = androidx.compose.ui.Modifier.size(24.dp),
            tint = Color.White
        )
    }
    
    /**
     * This matches backIcon field for field. The AutoMirrored arrow flips in right-to-left
     * layouts, so "Back" points the right way in either direction. Because it is a val in an
     * object, one lambda instance serves every call, and callers get the same reference each time.
     */
    val backIconCopy: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = androidx.compose.ui.Modifier.size(22.dp),
            tint = Color.White
        )
    }
    
    /**
     * This matches homeIcon. At 22.dp it is the same size as the back arrow and 2.dp
     * smaller than the 24.dp menu icon. Changing only one copy leaves the two sets looking
     * different.
     */
    val homeIconCopy: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Default.Home,
            contentDescription = "Go to Home Screen",
            modifier = androidx.compose.ui.Modifier.size(22.dp),
            tint = Color.White
        )
    }
}
