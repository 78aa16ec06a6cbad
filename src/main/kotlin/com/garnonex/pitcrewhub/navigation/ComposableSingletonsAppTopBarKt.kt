/*
 * Supplies fixed top-bar composables: an empty actions slot and white icons for menu, back, home
 * and picture-in-picture. Each icon carries a content description for screen readers. Sizes vary
 * by role: 24 dp for menu, 22 dp for back and home, and 18 dp for picture-in-picture. Each icon
 * lambda has a second field with identical content.
 */
package com.garnonex.pitcrewhub.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Fields are created on first access to the object and then shared by every caller.
 */
object `ComposableSingletons$AppTopBarKt` {
    /**
     * A no-op lambda for an actions slot that should show nothing.
     */
    internal val emptyActions: @Composable RowScope.() -> Unit = {}

    internal val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, "Open Navigation Menu", Modifier.size(24.dp), tint = Color.White)
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so "back" follows the reading
     * direction.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(22.dp), tint = Color.White)
    }

    internal val homeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Home, "Go to Home Screen", Modifier.size(22.dp), tint = Color.White)
    }

    internal val pictureInPictureIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PictureInPictureAlt, "Picture in Picture", Modifier.size(18.dp), tint = Color.White)
    }

    /**
     * Same icon, description and size as menuIcon, but a distinct lambda object, so a reference
     * comparison between the two fields is false.
     */
    internal val menuIconCopy: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, "Open Navigation Menu", Modifier.size(24.dp), tint = Color.White)
    }

    internal val backIconCopy: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(22.dp), tint = Color.White)
    }

    internal val homeIconCopy: @Composable () -> Unit = {
        Icon(Icons.Default.Home, "Go to Home Screen", Modifier.size(22.dp), tint = Color.White)
    }

    internal val pictureInPictureIconCopy: @Composable () -> Unit = {
        Icon(Icons.Default.PictureInPictureAlt, "Picture in Picture", Modifier.size(18.dp), tint = Color.White)
    }
}
