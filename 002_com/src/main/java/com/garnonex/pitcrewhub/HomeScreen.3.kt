/*
 * Holds home-screen helpers that decide how a menu card looks and what a click on it does.
 * menuGroupItems grays out an item when the user is not logged in with Discord and the item
 * requires it. It hands each click to onMenuItemClicked, which either raises the shared
 * login-dialog flag or runs the item's action or navigation. The dialog's two buttons both clear
 * that same flag, and the log-in button then navigates to Auth. The extension accessors at the end
 * only read or write a state's value under a readable name.
 */
package com.garnonex.pitcrewhub

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import com.garnonex.pitcrewhub.telemetry.protocol.TelemetryStatus

@Composable
private fun LiveBroadcastThumbnail() {
    // The canvas covers the parent's full size, and all drawing is delegated to
    // renderRedWhitePattern with one fixed colour.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val primaryColor = Color(0xFFE10600)
        renderRedWhitePattern(primaryColor)
    }
}

// Grayed-out items need a Discord login first; otherwise run the item's action or navigate.
private fun onMenuItemClicked(
    isGrayedOut: Boolean,
    menuItem: HomeMenuItem,
    onNavigate: (AppScreen, Boolean, Boolean) -> Unit,
    showDiscordLoginRequiredDialogState: MutableState<Boolean>
) {
    // The gray-out check comes first, so a grayed item's action or screen is never reached until
    // login succeeds.
    if (isGrayedOut) {
        showDiscordLoginRequiredDialogState.setShowDiscordLoginRequiredDialog(true)
    } else if (menuItem.action != null) {
        menuItem.action.invoke()
    } else {
        // The two flags go in the order isShareTrigger, then isPro, matching the callback's
        // (screen, Boolean, Boolean) signature.
        onNavigate(menuItem.screen, menuItem.isShareTrigger, menuItem.isPro)
    }
}

private fun navigateToAuth(
    onNavigate: (AppScreen, Boolean, Boolean) -> Unit,
    showDiscordLoginRequiredDialogState: MutableState<Boolean>
) {
    // The flag is cleared before navigating, so the dialog is already closed when the Auth screen
    // opens.
    showDiscordLoginRequiredDialogState.setShowDiscordLoginRequiredDialog(false)
    onNavigate(AppScreen.Auth, false, false)
}

@Composable
private fun authButton(
    onNavigate: (AppScreen, Boolean, Boolean) -> Unit,
    showDiscordLoginRequiredDialogState: MutableState<Boolean>
) {
    // A hand cursor shows on pointer hover, as on the Dismiss button.
    Button(
        onClick = { navigateToAuth(onNavigate, showDiscordLoginRequiredDialogState) },
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
    ) { Text("Log In") }
}

@Composable
private fun discordDismissButton(showDiscordLoginRequiredDialogState: MutableState<Boolean>) {
    TextButton(
        onClick = { showDiscordLoginRequiredDialogState.setShowDiscordLoginRequiredDialog(false) },
        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
    ) { Text("Dismiss") }
}

@Composable
private fun FlowRowScope.menuGroupItems(
    items: List<HomeMenuItem>,
    groupTitle: String,
    scaleFactor: Float,
    onNavigate: (AppScreen, Boolean, Boolean) -> Unit,
    isLoggedInWithDiscordState: MutableState<Boolean>,
    showDiscordLoginRequiredDialogState: MutableState<Boolean>
) {
    // For example, a logged-out user sees requiresDiscord items grayed, while a logged-in user
    // never sees any grayed item.
    items.forEach { menuItem ->
        val isGrayedOut = !isLoggedInWithDiscordState.isLoggedInWithDiscord && menuItem.requiresDiscord
        // These are exact title matches, so renaming a group or item silently drops it back to
        // normal image size; in "Telemetry Hub" only "Import Lap" is doubled.
        val doubleImageSize = groupTitle == "Settings & Profile" ||
            groupTitle == "App Configuration" ||
            (groupTitle == "Telemetry Hub" && menuItem.title == "Import Lap")
        MenuCardItem(menuItem, isGrayedOut, doubleImageSize, scaleFactor) {
            onMenuItemClicked(isGrayedOut, menuItem, onNavigate, showDiscordLoginRequiredDialogState)
        }
    }
}

private fun menuCardGraphicsBlock(
    isGrayedOut: Boolean,
    scaleAnimState: State<Float>,
    isHoveredState: MutableState<Boolean>,
    graphicsLayer: GraphicsLayerScope
) {
    // Both axes read the same animated value, so the card scales uniformly.
    graphicsLayer.scaleX = scaleAnimState.scaleAnim
    graphicsLayer.scaleY = scaleAnimState.scaleAnim
    // Only a hovered, enabled card rises to 8; a grayed card stays at 2 even under hover.
    graphicsLayer.shadowElevation = if (isHoveredState.isHovered && !isGrayedOut) 8f else 2f
}

/**
 * This gives 1.4 when doubled and 0.7 otherwise. It overwrites scaleX/scaleY, so if another block
 * sets the same layer, the later call wins.
 */
private fun doubleImageScale(doubleImageSize: Boolean, graphicsLayer: GraphicsLayerScope) {
    val baseScale = 0.7f
    if (doubleImageSize) {
        graphicsLayer.scaleX = baseScale * 2.0f
        graphicsLayer.scaleY = baseScale * 2.0f
    } else {
        graphicsLayer.scaleX = baseScale
        graphicsLayer.scaleY = baseScale
    }
}

/**
 * These accessors are not tied to any particular state, so any MutableState of the matching type
 * compiles with any of them.
 */
private val MutableState<String>.username: String get() = value

private fun MutableState<String>.setUsername(value: String) {
    this.value = value
}

private val MutableState<String>.globalName: String get() = value

private fun MutableState<String>.setGlobalName(value: String) {
    this.value = value
}

private val MutableState<Boolean>.isHovered: Boolean get() = value

private fun MutableState<Boolean>.setIsHovered(value: Boolean) {
    this.value = value
}

private val MutableState<Boolean>.isLoggedInWithDiscord: Boolean get() = value

private fun MutableState<Boolean>.setIsLoggedInWithDiscord(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.getShowDiscordLoginRequiredDialog(): Boolean = value

private fun MutableState<Boolean>.setShowDiscordLoginRequiredDialog(value: Boolean) {
    this.value = value
}

/**
 * Only a getter exists here because State exposes no writable value.
 */
private val State<TelemetryStatus>.status: TelemetryStatus get() = value

private fun MutableState<String>.getCurrentTime(): String = value

private fun MutableState<String>.setCurrentTime(value: String) {
    this.value = value
}

private val State<Boolean>.isLiveBroadcastEnabled: Boolean get() = value

/**
 * This is read as the live animated value each time the graphics layer runs.
 */
private val State<Float>.scaleAnim: Float get() = value

private val State<Float>.borderAlpha: Float get() = value
