/*
 * Holds the fixed pieces of UI for the stats comparison screen: the title text, the back, home and
 * share icons, an add-driver label, and the Go Back and Retry labels. Each piece is stored once as
 * a private composable lambda and returned by an internal getter. The lambdas capture no values
 * and live in a singleton object, so every getter call returns the same instance, and that
 * reference stays stable across recompositions. Plain `() -> Unit` entries can go into any
 * composable slot, while `RowScope` entries need a slot that runs its content in a row scope.
 * Nothing here holds state, and the getters can be called in any order.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free composable lambdas used by the stats comparison screen.
internal object ComposableSingletonsStatsComparisonScreenKt {

    /**
     * Always draws white text, whatever background the caller provides. The same content is
     * repeated as its own instance at titleTextCopy, so a wording change must be made in both
     * places.
     */
    private val titleText: @Composable () -> Unit = {
        Text(text = "Compare Stats", color = Color.White)
    }
    private val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }
    private val homeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Home, contentDescription = "Go to Home", tint = Color.White)
    }
    /**
     * Lays out a 16dp icon, a 4dp gap, then 12sp semibold text, in that order inside the caller's
     * row. The icon and the text use the same color literal so they match, and both copies of this
     * label must change together.
     */
    private val addDriverButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "Add Driver", modifier = Modifier.size(16.dp), tint = Color(4283096704L))
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Add Driver", color = Color(4283096704L), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
    /**
     * This icon is tinted with its own color literal instead of the white used for the back and
     * home icons.
     */
    private val shareIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Share, contentDescription = "Share", tint = Color(4289222135L))
    }
    private val titleTextCopy: @Composable () -> Unit = {
        Text(text = "Compare Stats", color = Color.White)
    }
    private val backIconCopy: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }
    private val homeIconCopy: @Composable () -> Unit = {
        Icon(Icons.Default.Home, contentDescription = "Go to Home", tint = Color.White)
    }
    /**
     * Matches addDriverButtonContent item for item, so any edit to the label must be made in both.
     */
    private val addDriverButtonContentCopy: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "Add Driver", modifier = Modifier.size(16.dp), tint = Color(4283096704L))
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Add Driver", color = Color(4283096704L), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
    private val shareIconCopy: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Share, contentDescription = "Share", tint = Color(4289222135L))
    }
    /**
     * The `RowScope` receiver is not used in the body, but it limits where this lambda can be
     * passed.
     */
    private val goBackButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Go Back", color = Color.White)
    }
    private val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Retry", color = Color.White)
    }

    /**
     * Each getter returns the stored field as it is, never a new lambda, so callers always get the
     * same object.
     */
    internal fun getTitleText(): @Composable () -> Unit {
        return titleText
    }

    internal fun getBackIcon(): @Composable () -> Unit {
        return backIcon
    }

    internal fun getHomeIcon(): @Composable () -> Unit {
        return homeIcon
    }

    internal fun getAddDriverButtonContent(): @Composable RowScope.() -> Unit {
        return addDriverButtonContent
    }

    internal fun getShareIcon(): @Composable () -> Unit {
        return shareIcon
    }

    internal fun getTitleTextCopy(): @Composable () -> Unit {
        return titleTextCopy
    }

    internal fun getBackIconCopy(): @Composable () -> Unit {
        return backIconCopy
    }

    internal fun getHomeIconCopy(): @Composable () -> Unit {
        return homeIconCopy
    }

    internal fun getAddDriverButtonContentCopy(): @Composable RowScope.() -> Unit {
        return addDriverButtonContentCopy
    }

    internal fun getShareIconCopy(): @Composable () -> Unit {
        return shareIconCopy
    }

    internal fun getGoBackButtonContent(): @Composable RowScope.() -> Unit {
        return goBackButtonContent
    }

    /**
     * The Retry label has the same `RowScope` shape and white text as Go Back, so both fit the
     * same kind of slot.
     */
    internal fun getRetryButtonContent(): @Composable RowScope.() -> Unit {
        return retryButtonContent
    }
}
