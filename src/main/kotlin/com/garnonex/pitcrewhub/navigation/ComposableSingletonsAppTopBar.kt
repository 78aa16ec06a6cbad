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
    val lambda_1965316259: @Composable RowScope.() -> Unit = {
        // Empty composable
    }
    
    // Hamburger menu icon
    val lambda_710021458: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Default.Menu,
            contentDescription = "Open Navigation Menu",
            modifier = androidx.compose.ui.Modifier.size(24.dp),
            tint = Color.White
        )
    }
    
    // Back arrow icon
    val lambda_544227351: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = androidx.compose.ui.Modifier.size(22.dp),
            tint = Color.White
        )
    }
    
    // Home icon
    val lambda_831181888: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Default.Home,
            contentDescription = "Go to Home Screen",
            modifier = androidx.compose.ui.Modifier.size(22.dp),
            tint = Color.White
        )
    }
    
    // Second set of menu, back and home icons
    val lambda_1754024995: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Default.Menu,
            contentDescription = "Open Navigation Menu",
            modifier = androidx.compose.ui.Modifier.size(24.dp),
            tint = Color.White
        )
    }
    
    /**
     * This matches lambda_544227351 field for field. The AutoMirrored arrow flips in right-to-left
     * layouts, so "Back" points the right way in either direction. Because it is a val in an
     * object, one lambda instance serves every call, and callers get the same reference each time.
     */
    val lambda_173221736: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = androidx.compose.ui.Modifier.size(22.dp),
            tint = Color.White
        )
    }
    
    /**
     * This matches lambda_831181888. At 22.dp it is the same size as the back arrow and 2.dp
     * smaller than the 24.dp menu icon. Changing only one copy leaves the two sets looking
     * different.
     */
    val lambda_278848017: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Default.Home,
            contentDescription = "Go to Home Screen",
            modifier = androidx.compose.ui.Modifier.size(22.dp),
            tint = Color.White
        )
    }
}
