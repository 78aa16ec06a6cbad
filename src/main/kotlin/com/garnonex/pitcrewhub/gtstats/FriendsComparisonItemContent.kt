/*
 * Renders one row of a follower list for the item at a given index, showing a name, the online id
 * and the country code, and clicking it hands that follower to the supplied callback. The class is
 * itself the composable item-content function, so it can be passed wherever a lazy list expects an
 * (LazyItemScope, Int) -> Unit body.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.auth.SonyAuthService

class FriendsComparisonItemContent(
    private val items: List<SonyAuthService.FollowerUser>,
    private val onFriendSelected: (SonyAuthService.FollowerUser) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or this lookup throws.
        val friend = items[index]
        // Keyed on both the callback and the follower, so the click lambda is reused across
        // recompositions and rebuilt only when either changes.
        val onClick = remember(onFriendSelected, friend) {
            { onFriendSelected(friend) }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = friend.nick_name.ifBlank { friend.np_online_id },
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = friend.np_online_id,
                    color = Color(0xFF94A3B8),
                    fontSize = 14.sp
                )
            }
            // The weighted spacer takes all leftover width, pushing the country code to the right
            // edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = friend.country_code,
                color = Color(0xFF64748B),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // The divider sits after the row within the same item, so every entry, including the last,
        // ends with a line.
        HorizontalDivider(color = Color(0xFF334155))
    }
}
