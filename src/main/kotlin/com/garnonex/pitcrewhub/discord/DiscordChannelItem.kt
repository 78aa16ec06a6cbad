/*
 * Renders one selectable channel row inside a lazy list, using a selected-channel state shared
 * with its caller. Invoking the class on a LazyItemScope with an index draws that channel's row.
 * Clicking the row writes the channel into the state, and rows that read the state recompose, so
 * only the matching row shows the accent fill, accent border and bold text.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class DiscordChannelItem(
    private val items: List<DiscordChannel>,
    private val selectedChannelState: MutableState<DiscordChannel?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or List.get throws.
        val channel = items[index]
        // Selection compares ids rather than instances, so a reloaded channel object with the same
        // id stays highlighted; a null state highlights no row.
        val isSelected = selectedChannelState.value?.id == channel.id

        // The click handler is remembered per channel so recomposition reuses it, and clickable
        // comes before padding, so the padded area also takes clicks and shows the hand cursor.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (isSelected) Color(0xFF5865F2).copy(alpha = 0.3f)
                    else Color(0xFF1E293B),
                    RoundedCornerShape(6.dp)
                )
                .border(
                    1.dp,
                    if (isSelected) Color(0xFF5865F2) else Color(0x22FFFFFF),
                    RoundedCornerShape(6.dp)
                )
                .clickable(
                    onClick = remember(channel) {
                        { selectedChannelState.value = channel }
                    }
                )
                .pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Text(
                text = "# ${channel.name}",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
