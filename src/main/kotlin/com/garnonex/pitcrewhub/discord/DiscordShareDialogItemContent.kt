/*
 * Renders one row of a guild list shown in a lazy list. The row reads its guild from the shared
 * items list by index and compares it by id with the shared selected-guild state. Clicking the row
 * writes that guild into the state, so every row reading it recomposes and the highlight moves.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

public class DiscordShareDialogItemContent (
    private val items: List<Any?>,
    private val selectedGuild: MutableState<DiscordGuild?>,
) {
  @Composable
  public operator fun invoke(
    item: LazyItemScope,
    index: Int,
  ) {
    // Every entry must be a DiscordGuild; any other value, including null, makes this cast throw.
    val guild = items[index] as DiscordGuild
        // Selection is matched by id, so a different guild object with the same id still shows as
        // selected.
        val isSelected = selectedGuild.value?.id == guild.id
        // Click handler is remembered per guild
        val onClick = remember(guild) { { selectedGuild.value = guild } }
        // Selected rows get a translucent accent fill, a solid accent border and bold text; other
        // rows get a dark fill and a faint border.
        Box(
          modifier = Modifier.fillMaxWidth().background(if (isSelected) Color(0xFF5865F2).copy(alpha = 0.3f) else Color(0xFF1E293B), RoundedCornerShape(6.dp)).border(1.dp, if (isSelected) Color(0xFF5865F2) else Color(0x22FFFFFF), RoundedCornerShape(6.dp)).clickable(onClick = onClick).pointerHoverIcon(PointerIcon.Hand).padding(vertical = 8.dp, horizontal = 12.dp),
          contentAlignment = Alignment.TopStart,
        ) {
          Text(
            text = guild.name,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
          )
        }
  }
}
