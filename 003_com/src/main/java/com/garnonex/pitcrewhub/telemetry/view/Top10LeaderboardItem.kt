/*
 * Draws one row of a time-trial leaderboard in a lazy list. It looks up the entry by index and
 * picks a medal color from its rank. It tints the row's fill and border for ranks 1 to 3, then
 * hands the row's contents to Top10LeaderboardEntryContent.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garnonex.pitcrewhub.gtstats.TimeTrialLeaderboardEntry

@Composable
fun LazyItemScope.Top10LeaderboardItem(items: List<TimeTrialLeaderboardEntry>, index: Int) {
    // index must lie in 0 until items.size; any other value throws IndexOutOfBoundsException.
    val entry = items[index]
    val rank = entry.rank
    // Only ranks 1, 2 and 3 get their own color; any other rank, including zero or a negative one,
    // falls to the slate default.
    val medal = when (rank) {
        1 -> Color(0xFFF59E0B) // Gold
        2 -> Color(0xFF94A3B8) // Silver
        3 -> Color(0xFFD97706) // Bronze
        else -> Color(0xFF64748B) // Normal
    }
    val shape = RoundedCornerShape(8.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth(),
        shape = shape,
        color = when (rank) {
            // The fills reuse the medal colors at low alpha, with first place slightly stronger at
            // 0.08 against 0.06.
            1 -> Color(0xFFF59E0B).copy(alpha = 0.08f)
            2 -> Color(0xFF94A3B8).copy(alpha = 0.06f)
            3 -> Color(0xFFD97706).copy(alpha = 0.06f)
            else -> Color(0xFF1E293B)
        },
        border = BorderStroke(
            1.dp,
            if (rank in 1..3) medal.copy(alpha = 0.5f) else Color(0x15FFFFFF),
        ),
    ) {
        Top10LeaderboardEntryContent(medal, entry, rank)
    }
}
