/*
 * Wraps arbitrary content in a Box that tracks pointer hover and, after a delay, shows the text in
 * a non-focusable popup placed by AboveAnchorPositionProvider. Pointer events set a hover flag,
 * and a LaunchedEffect keyed on that flag runs the show and hide timing.
 * ActiveTooltipRegistry.activeKey is shared by every tooltip, and a popup renders only while its
 * own key is the active one. Blank text skips all of this.
 */
package com.garnonex.pitcrewhub.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay

/**
 * Milliseconds of continuous hover before the popup appears.
 */
private const val TOOLTIP_SHOW_DELAY_MS = 400L
/**
 * Milliseconds the popup stays up before hiding, even if the pointer is still over the anchor.
 */
private const val TOOLTIP_AUTO_HIDE_MS = 4000L

// Hover tooltip shown above the anchor after a short delay and hidden again
// after a while. Only one tooltip is visible at a time (tracked through
// ActiveTooltipRegistry); pressing the anchor hides it.
@Composable
fun AppTooltip(
    text: String,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // Blank text uses the same modifier and alignment, so the layout matches the tooltip path.
    if (text.isBlank()) {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            content()
        }
        return
    }

    // Identity token for this tooltip, compared by reference against the registry key.
    val id = remember { Any() }
    var isHovering by remember { mutableStateOf(false) }
    var showPopup by remember { mutableStateOf(false) }
    var anchorSize by remember { mutableStateOf(IntSize.Zero) }

    // Changing isHovering cancels the running coroutine, so leaving within 400 ms cancels the
    // delay and nothing is shown.
    LaunchedEffect(isHovering) {
        if (isHovering) {
            delay(TOOLTIP_SHOW_DELAY_MS)
            ActiveTooltipRegistry.activeKey = id
            showPopup = true
            // After the auto-hide, isHovering is still true and the effect does not rerun, so the
            // tooltip returns only after the pointer leaves and re-enters.
            delay(TOOLTIP_AUTO_HIDE_MS)
            showPopup = false
        } else {
            showPopup = false
            // The key is cleared only if this tooltip owns it, so another tooltip's claim is not
            // wiped.
            if (ActiveTooltipRegistry.activeKey === id) ActiveTooltipRegistry.activeKey = null
        }
    }

    val gapPx = with(LocalDensity.current) { 6.dp.roundToPx() }

    Box(
        modifier = modifier
            .onSizeChanged { anchorSize = it }
            .onPointerEvent(PointerEventType.Enter) { isHovering = true }
            .onPointerEvent(PointerEventType.Exit) { isHovering = false }
            .onPointerEvent(PointerEventType.Press) { isHovering = false }
            .onPointerEvent(PointerEventType.Move) { event ->
                val pos = event.changes.firstOrNull()?.position ?: return@onPointerEvent
                // The bounds are inclusive. For a 100x40 anchor, (100, 40) counts as inside and
                // (100.5, 10) as outside.
                val within = pos.x >= 0f && pos.y >= 0f &&
                    pos.x <= anchorSize.width && pos.y <= anchorSize.height
                if (within != isHovering) isHovering = within
            },
        contentAlignment = Alignment.TopStart,
    ) {
        content()

        // Another tooltip taking the key hides this one even while showPopup is true.
        if (showPopup && ActiveTooltipRegistry.activeKey === id) {
            // The provider is rebuilt only when the pixel gap changes, for example on a density
            // change.
            val provider = remember(gapPx) { AboveAnchorPositionProvider(gapPx) }
            Popup(
                popupPositionProvider = provider,
                properties = PopupProperties(
                    focusable = false,
                ),
            ) {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xF00F172A),
                    border = BorderStroke(1.dp, Color(0x33FFFFFF)),
                    shadowElevation = 4.dp,
                ) {
                    Text(
                        text = text,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        fontSize = 12.sp,
                        color = Color.White,
                    )
                }
            }
        }
    }
}
