/*
 * Wraps icons in AppTooltip and shows a hand cursor on hover, with one version for clickable icon
 * buttons and one for plain icons.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

/**
 * M3 icon button with hand cursor on hover and a tooltip.
 */
@Composable
fun TooltipIconButton(
    tooltip: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The caller's modifier goes to the IconButton, so the button keeps its own sizing and hover
    // cursor, while the tooltip wrapper gets a bare Modifier.
    AppTooltip(
        text = tooltip,
        modifier = Modifier,
    ) {
        IconButton(
            onClick = onClick,
            modifier = modifier.pointerHoverIcon(PointerIcon.Hand),
            enabled = enabled,
            content = content,
        )
    }
}

/**
 * Tooltip with hand cursor on hover for non-button icons.
 */
@Composable
fun TooltipIcon(
    tooltip: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // With no inner button here, the caller's modifier and the hand cursor go straight onto the
    // tooltip element.
    AppTooltip(
        text = tooltip,
        modifier = modifier.pointerHoverIcon(PointerIcon.Hand),
        content = content,
    )
}
