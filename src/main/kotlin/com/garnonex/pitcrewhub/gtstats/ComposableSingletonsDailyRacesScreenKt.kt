/*
 * Holds fixed Compose content for buttons, dialog titles, text-field placeholders and an
 * empty-state card as properties of one object, so each piece is created once, when the object is
 * first loaded. Content with a receiver (RowScope, ColumnScope, LazyItemScope) is kept as the
 * plain lambda by scopedLambda. Content without a receiver goes through plainLambda, which wraps
 * it with composableLambdaInstance under its key. None of the pieces reads or changes shared
 * state. noDataItem is the only entry that uses another one, passing noDataCardContent to a Card
 * as its content.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$DailyRacesScreenKt` {
    // Scoped content is kept as the lambda itself: a ComposableLambda can't stand in for a lambda
    // with a receiver. The key only names the entry.
    private fun <T> scopedLambda(key: Int, block: @Composable T.() -> Unit): @Composable T.() -> Unit = block

    // Wraps composable content without a receiver in an untracked lambda instance under a fixed group key.
    @Suppress("UNCHECKED_CAST")
    private fun plainLambda(key: Int, block: @Composable () -> Unit): @Composable () -> Unit =
        composableLambdaInstance(key, false, block) as @Composable () -> Unit

    /**
     * Each key here is distinct, and a new entry needs a new one.
     */
    internal val shareButtonContent: @Composable RowScope.() -> Unit = scopedLambda<RowScope>(
        key = 1829456909
    ) {
           // The icon and spacer take 16 + 4 = 20 dp before the label. The colour tint applies
           // only to the icon, and the label is set to white separately. The RowScope receiver
           // lets the calling Row lay the three children out side by side.
           Icon(imageVector = Icons.Default.Share, contentDescription = "Share Selection", modifier = Modifier.size(size = 16.dp), tint = Color(0xFF5865F2))
           Spacer(modifier = Modifier.width(width = 4.dp))
           Text(text = "Share", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val battleButtonContent: @Composable RowScope.() -> Unit = scopedLambda<RowScope>(
        key = -1507800906
    ) {
           // This matches the share button's layout, with a different icon, tint and label.
           Icon(imageVector = Icons.Default.EmojiEvents, contentDescription = "Racer Battle", modifier = Modifier.size(size = 16.dp), tint = Color(0xFFF59E0B))
           Spacer(modifier = Modifier.width(width = 4.dp))
           Text(text = "Battle", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val shareDuelButtonContent: @Composable RowScope.() -> Unit = scopedLambda<RowScope>(
        key = -1988487836
    ) {
           // No tint is passed, so Icon falls back to its default tint, which is taken from the
           // surrounding content colour rather than fixed here.
           Icon(Icons.Default.Share, "Share", modifier = Modifier.size(16.dp))
           Spacer(modifier = Modifier.width(4.dp))
           Text("Share Duel", color = Color.White, fontSize = 12.sp)
    }

    internal val battleCloseButtonContent: @Composable RowScope.() -> Unit = scopedLambda<RowScope>(
        key = 1154711665
    ) {
           // The RowScope receiver goes unused, but it lets this label fill a row-scoped slot such
           // as the content of a Material3 button.
           Text("Close", color = Color.LightGray, fontSize = 12.sp)
    }

    internal val closeDialogIcon: @Composable () -> Unit = plainLambda(
        key = -1209357290
    ) {
           // The content is an Info icon whose accessibility label reads "Close Dialog". It is
           // wrapped by plainLambda because it has no receiver.
           Icon(Icons.Default.Info, "Close Dialog", tint = Color.Gray)
    }

    internal val viewPhotosButtonContent: @Composable RowScope.() -> Unit = scopedLambda<RowScope>(
        key = 2075135806
    ) {
           Text("View Photos \u2197", color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val futureRacesCloseButtonContent: @Composable RowScope.() -> Unit = scopedLambda<RowScope>(
        key = -524759155
    ) {
           Text("Close", color = Color.LightGray)
    }

    internal val shareToDiscordButtonContent: @Composable RowScope.() -> Unit = scopedLambda<RowScope>(
        key = 33545564
    ) {
           // Both the icon and the text are white. The gap here is 6 dp, wider than the 4 dp used
           // in the 12 sp buttons above.
           Icon(Icons.Default.Share, "Share to Discord", modifier = Modifier.size(16.dp), tint = Color.White)
           Spacer(modifier = Modifier.width(6.dp))
           Text("Share to Discord", color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val boldCloseButtonContent: @Composable RowScope.() -> Unit = scopedLambda<RowScope>(
        key = 867007681
    ) {
           Text("Close", color = Color.Black, fontWeight = FontWeight.Bold)
    }

    internal val futureRacesDialogTitle: @Composable () -> Unit = plainLambda(
        key = -528141967
    ) {
           // The outer row fills the width and uses SpaceBetween. With only one child,
           // SpaceBetween leaves no gap to spread, so the inner row sits at the start.
           Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
         // The inner row keeps the icon, the 8 dp gap and the title together, so they are centred
         // vertically as one group.
         Row(verticalAlignment = Alignment.CenterVertically) {
           Icon(
             imageVector = Icons.Default.Info,
             contentDescription = "Future Races",
             tint = Color(0xFF38BDF8)
           )
           Spacer(modifier = Modifier.width(width = 8.dp))
           Text(text = "Upcoming / Future Daily Races", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
         }
      }
    }

    internal val futureRacesButtonContent: @Composable RowScope.() -> Unit = scopedLambda<RowScope>(
        key = -1873906875
    ) {
           // No size modifier is given here, so the icon keeps Icon's default size instead of the
           // 16 dp used in the other buttons.
           Icon(imageVector = Icons.Default.Info, contentDescription = "Future Races", tint = Color(0xFF38BDF8))
           Spacer(modifier = Modifier.width(width = 6.dp))
           Text(text = "Future Races", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val blueDismissButtonContent: @Composable RowScope.() -> Unit = scopedLambda<RowScope>(
        key = -6299390
    ) {
           // This label and redDismissButtonContent differ only in text colour. A caller chooses
           // between them by colour.
           Text("Dismiss", color = Color(0xFF7DD3FC), fontWeight = FontWeight.Bold)
    }

    internal val redDismissButtonContent: @Composable RowScope.() -> Unit = scopedLambda<RowScope>(
        key = -32974741
    ) {
           Text("Dismiss", color = Color(0xFFFCA5A5), fontWeight = FontWeight.Bold)
    }

    internal val driverNamePlaceholder: @Composable () -> Unit = plainLambda(
        key = -2147109879
    ) {
           // This placeholder has no receiver, so it fits the optional placeholder slot of a
           // Material3 text field.
           Text("Search driver name...", color = Color.Gray, fontSize = 12.sp)
    }

    internal val rankPlaceholder: @Composable () -> Unit = plainLambda(
        key = -17874459
    ) {
           Text("Rank", color = Color.Gray, fontSize = 12.sp)
    }

    internal val goButtonContent: @Composable RowScope.() -> Unit = scopedLambda<RowScope>(
        key = -2052405298
    ) {
           // The label is black, which sets it apart from the white labels used in most of the
           // buttons here.
           Text(text = "Go", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The ColumnScope receiver matches the content parameter of Card. That is why noDataItem can
     * pass this value straight in as content.
     */
    internal val noDataCardContent: @Composable ColumnScope.() -> Unit = scopedLambda<ColumnScope>(
        key = 212445441
    ) {
           // The column fills the width and adds 32 dp of padding on every side.
           // Arrangement.Center only changes placement when the column is given more height than
           // its children need.
           Column(modifier = Modifier.fillMaxWidth().padding(all = 32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
         Icon(
           imageVector = Icons.Default.Timer,
           contentDescription = "No Data",
           modifier = Modifier.size(size = 48.dp),
           tint = Color.Gray
         )
         // The stack is a 48 dp icon, a 16 dp gap, the title, an 8 dp gap and then the body.
         // TextAlign.Center keeps wrapped lines of both texts centred.
         Spacer(modifier = Modifier.height(height = 16.dp))
         Text(text = "Data Unavailable Temporarily", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
         Spacer(modifier = Modifier.height(height = 8.dp))
         Text(text = "Please ensure you are signed into your PlayStation Network account to view live Daily Races and leaderboards.", color = Color.Gray, fontSize = 14.sp, textAlign = TextAlign.Center)
      }
    }

    /**
     * This item reads noDataCardContent only when it composes, not while the object is being
     * built, so the order of the two declarations does not matter.
     */
    internal val noDataItem: @Composable LazyItemScope.() -> Unit = scopedLambda<LazyItemScope>(
        key = 349345203
    ) {
           // The padding comes before the border in the modifier chain, so the 32 dp vertical
           // space falls outside the drawn border. The border and the card share the same 12 dp
           // rounded shape, so their corners line up. The LazyItemScope receiver suits this card
           // as the body of one item in a lazy list.
           Card(modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp).border(width = 1.dp, color = Color(0x15FFFFFF), shape = RoundedCornerShape(12.dp)), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)), content = noDataCardContent)
    }
}
