/*
 * Renders one home-menu entry as a clickable card whose size, corners, text and padding all scale
 * by scaleFactor, with a thumbnail area above the item's title. Hover state comes from raw pointer
 * Enter/Exit events and feeds two animated values, card scale and border alpha, which the card's
 * layer and border read on each frame. A grayed-out card keeps its fixed size and default cursor
 * and draws at half alpha. The thumbnail is picked by matching the menu item, and some items map
 * to empty canvas composables.
 */
package com.garnonex.pitcrewhub

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MenuCardItem(item: HomeMenuItem, isGrayedOut: Boolean = false, doubleImageSize: Boolean = false, scaleFactor: Float, onClick: () -> Unit) {
    // Remembered per card so hover survives recomposition; it is written only by the pointer loop
    // below and read by the animations, the border and the layer.
    val isHovered = remember { mutableStateOf(false) }
    // Animates toward 1.03 while hovered and back to 1, so a 182dp-wide card at scaleFactor 1
    // grows to about 187.5dp visually without changing its layout size.
    val scaleAnim = animateFloatAsState(
        targetValue = if (isHovered.value && !isGrayedOut) 1.03f else 1f
    )
    val borderAlpha = animateFloatAsState(
        targetValue = if (isHovered.value && !isGrayedOut) 0.8f else 0.2f
    )
    
    // Grayed-out is checked first, so a disabled card never shows a hover border even while the
    // pointer is over it.
    val borderColor = if (isGrayedOut) {
        Color.Transparent
    } else if (isHovered.value) {
        Color(0xFF38BDF8).copy(alpha = borderAlpha.value)
    } else {
        Color.Gray.copy(alpha = borderAlpha.value)
    }

    Card(
        modifier = Modifier
            .size(width = (182 * scaleFactor).dp, height = (140 * scaleFactor).dp)
            .graphicsLayer {
                // Layer scaling happens around the layer's centre and does not affect layout, so
                // neighbouring cards do not move when one grows.
                scaleX = if (isGrayedOut) 1f else scaleAnim.value
                scaleY = if (isGrayedOut) 1f else scaleAnim.value
                shadowElevation = if (isHovered.value && !isGrayedOut) 2f else 0f
                // Clips the drawn content to the layer bounds.
                clip = true
            }
            .border(1.dp, borderColor, RoundedCornerShape((12 * scaleFactor).dp))
            .pointerHoverIcon(if (isGrayedOut) PointerIcon.Default else PointerIcon.Hand)
            // Tracks pointer enter/exit to drive the hover highlight
            .pointerInput(Unit) {
                // Keyed on Unit, so this loop starts once and is not restarted on recomposition;
                // it ends only when the card leaves composition and its coroutine is cancelled.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only Enter and Exit change state; moves, presses and scrolls fall
                        // through and leave hover unchanged.
                        when (event.type) {
                            PointerEventType.Enter -> isHovered.value = true
                            PointerEventType.Exit -> isHovered.value = false
                            else -> {}
                        }
                    }
                }
            }
            .clickable { onClick() },
        shape = RoundedCornerShape((12 * scaleFactor).dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isGrayedOut) Color(0xFF1E293B).copy(alpha = 0.5f) else Color(0xFF1E293B)
        )
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // weight(1f) gives the thumbnail all the height left after the title text, e.g. 140dp
            // minus the title's line height and its 12dp bottom padding at scaleFactor 1.
            Card(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding((12 * scaleFactor).dp),
                shape = RoundedCornerShape((8 * scaleFactor).dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isGrayedOut) HomeScreenColors.ThumbnailBackground.copy(alpha = 0.5f) else HomeScreenColors.ThumbnailBackground
                )
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Conditions are tested in order and the first match wins, so doubleImageSize
                    // is considered only when the item matches none of the eight listed entries,
                    // and the text fallback only when doubleImageSize is also false.
                    when {
                        item == HomeMenuItem.CONNECT -> ConnectThumbnail()
                        item == HomeMenuItem.DASHBOARD -> DashboardThumbnail()
                        item == HomeMenuItem.LIVE -> LiveThumbnail()
                        item == HomeMenuItem.HISTORY -> HistoryThumbnail()
                        item == HomeMenuItem.IMPORT_LAP -> ImportLapThumbnail()
                        item == HomeMenuItem.COMPARE_LAP -> CompareLapThumbnail()
                        item == HomeMenuItem.PLUGINS -> PluginThumbnail()
                        item == HomeMenuItem.SETTINGS -> MachineThumbnail()
                        // The drawing uses fixed dp and ignores scaleFactor: a 48dp-radius ring, a
                        // 16x48dp bar running from 32dp above the centre to 16dp below it, and an
                        // 8dp-radius dot centred 32dp below, leaving an 8dp gap under the bar.
                        doubleImageSize -> Canvas(
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            drawCircle(
                                color = if (isGrayedOut) HomeScreenColors.BorderNeon.copy(alpha = 0.5f) else HomeScreenColors.BorderNeon,
                                radius = 48.dp.toPx(),
                                center = androidx.compose.ui.geometry.Offset(size.width / 2, size.height / 2),
                                style = Stroke(width = 4.dp.toPx())
                            )
                            drawRect(
                                color = if (isGrayedOut) HomeScreenColors.WarningRed.copy(alpha = 0.5f) else HomeScreenColors.WarningRed,
                                topLeft = androidx.compose.ui.geometry.Offset(size.width / 2 - 8.dp.toPx(), size.height / 2 - 32.dp.toPx()),
                                size = androidx.compose.ui.geometry.Size(16.dp.toPx(), 48.dp.toPx())
                            )
                            drawCircle(
                                color = if (isGrayedOut) HomeScreenColors.WarningRed.copy(alpha = 0.5f) else HomeScreenColors.WarningRed,
                                radius = 8.dp.toPx(),
                                center = androidx.compose.ui.geometry.Offset(size.width / 2, size.height / 2 + 32.dp.toPx())
                            )
                        }
                        else -> Text(
                            text = "ProtoIcon",
                            color = if (isGrayedOut) HomeScreenColors.TextSecondary.copy(alpha = 0.5f) else HomeScreenColors.TextSecondary
                        )
                    }
                }
            }
            // Title size and bottom padding scale with the card, e.g. 24sp text and 18dp padding
            // at scaleFactor 1.5.
            Text(
                text = item.title,
                color = if (isGrayedOut) HomeScreenColors.TextPrimary.copy(alpha = 0.5f) else HomeScreenColors.TextPrimary,
                fontFamily = FontFamily.Monospace,
                fontSize = (16 * scaleFactor).sp,
                modifier = Modifier.padding(bottom = (12 * scaleFactor).dp)
            )
        }
    }
}

@Composable
private fun DashboardThumbnail() {
    // Fills the thumbnail box with an empty draw block, so only the inner card's background colour
    // shows.
    Canvas(modifier = Modifier.fillMaxSize()) {

    }
}

@Composable
private fun HistoryThumbnail() {
    // Same as the dashboard canvas: it takes the full box and draws nothing over the background.
    Canvas(modifier = Modifier.fillMaxSize()) {

    }
}

@Composable
private fun ImportLapThumbnail() {
    // Takes the full thumbnail area; with no draw calls the slot shows the plain thumbnail
    // background.
    Canvas(modifier = Modifier.fillMaxSize()) {

    }
}

@Composable
private fun CompareLapThumbnail() {
    // Also an empty full-size canvas, leaving this entry's thumbnail as background colour only.
    Canvas(modifier = Modifier.fillMaxSize()) {

    }
}
