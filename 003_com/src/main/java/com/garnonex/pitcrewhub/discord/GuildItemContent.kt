/*
 * Draws one entry of a lazy guild list, taking the entry from the shared items list by its index.
 * Highlighting is worked out on each composition from the shared selected-guild state, so the
 * background, border, font weight and check icon always change together. Clicks go to a handler
 * that receives both the selected-guild and selected-target states, and any change it makes to
 * them recomposes the row with the new highlight.
 */
package com.garnonex.pitcrewhub.discord

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The instance is itself a composable (LazyItemScope, Int) function, so it can be passed directly
 * as a lazy list's item-content lambda.
 */
class GuildItemContent(
    private val items: List<Any>,
    private val selectedGuild: MutableState<DiscordGuild?>,
    private val selectedTarget: MutableState<DiscordTarget?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be a DiscordGuild: any other element throws ClassCastException, and
        // an index outside items throws IndexOutOfBoundsException.
        val guild = items[index] as DiscordGuild
        // Selection is matched by id, not by object identity, and a null selection matches only a
        // guild whose id is null.
        val isSelected = selectedGuild.value?.id == guild.id
        val bgColor = if (isSelected) Color(0xFF5865F2).copy(alpha = 0.3f) else Color(0xFF1E293B)
        // Keyed on guild, so the same handler instance is reused across recompositions until this
        // row's guild changes.
        val onClick = remember(guild) {
            GuildClickHandler(guild, selectedGuild, selectedTarget)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(bgColor, RoundedCornerShape(6.dp))
                .border(
                    width = 1.dp,
                    color = if (isSelected) Color(0xFF5865F2) else Color(0x22FFFFFF),
                    shape = RoundedCornerShape(6.dp)
                )
                .clickable(onClick = onClick)
                .pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = guild.name,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                )
                // The icon is drawn only for the selected guild, so unselected rows show just the
                // name at the row's start.
                if (isSelected) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "Selected",
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF38BDF8)
                    )
                }
            }
        }
    }
}
