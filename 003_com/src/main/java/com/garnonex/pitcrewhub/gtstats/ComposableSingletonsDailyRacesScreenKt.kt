/*
 * Holds reusable composable content blocks for one screen: icon-and-label button bodies, dialog
 * labels and icons, text-field prompts, a header row and an empty-state card. Each block is a val
 * created once when the object initializes, so every caller gets the same lambda instance. The
 * receiver type decides where a block can go: RowScope blocks fit row-scoped slots, plain () ->
 * Unit blocks fit unscoped slots, ColumnScope fits a Card body and LazyItemScope fits a lazy list
 * item. Only the last block uses another one, passing the ColumnScope body as its Card content.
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas (button contents, labels, placeholder card) of the daily races screen.
object `ComposableSingletons$DailyRacesScreenKt` {

    /**
     * A 16.dp icon, a 4.dp spacer and a 12.sp label make up the compact layout repeated in the
     * next blocks; here the icon and the label take the same color value.
     */
    internal val `lambda$5586866`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = "Add Driver",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF4ADE80)
        )
        Spacer(Modifier.width(4.dp))
        Text("Add Driver", color = Color(0xFF4ADE80), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Unlike the block above, only the icon is tinted and the label stays white.
     */
    internal val `lambda$1829456909`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Share,
            contentDescription = "Share Selection",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF5865F2)
        )
        Spacer(Modifier.width(4.dp))
        Text("Share", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Same 16.dp icon, 4.dp gap and 12.sp white label layout, with a different icon and tint.
     */
    internal val `lambda$_1507800906`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.EmojiEvents,
            contentDescription = "Racer Battle",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFFF59E0B)
        )
        Spacer(Modifier.width(4.dp))
        Text("Battle", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * No tint is passed, so the Icon draws in the content color supplied by its surrounding slot
     * instead of a fixed value.
     */
    internal val `lambda$_1988487836`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, contentDescription = "Share", modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Share Duel", color = Color.White, fontSize = 12.sp)
    }

    /**
     * The Close and Dismiss labels in this object share their wording and differ only in color,
     * size and weight.
     */
    internal val `lambda$1154711665`: @Composable RowScope.() -> Unit = {
        Text("Close", color = Color.LightGray, fontSize = 12.sp)
    }

    internal val `lambda$_1209357290`: @Composable () -> Unit = {
        Icon(Icons.Default.Info, contentDescription = "Close Dialog", tint = Color.Gray)
    }

    internal val `lambda$2075135806`: @Composable RowScope.() -> Unit = {
        Text("View Photos \u2197", color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$_524759155`: @Composable RowScope.() -> Unit = {
        Text("Close", color = Color.LightGray)
    }

    /**
     * Uses a 6.dp gap and the default text size instead of the 4.dp gap and 12.sp text of the
     * compact blocks above.
     */
    internal val `lambda$33545564`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Share,
            contentDescription = "Share to Discord",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(6.dp))
        Text("Share to Discord", color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$867007681`: @Composable RowScope.() -> Unit = {
        Text("Close", color = Color.Black, fontWeight = FontWeight.Bold)
    }

    /**
     * The outer row fills the width and uses SpaceBetween, but it holds only one child, so the
     * inner row sits at the start edge.
     */
    internal val `lambda$_528141967`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Vertical centering lines up the default 24.dp Material3 icon with the 18.sp title.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Info, contentDescription = "Future Races", tint = Color(0xFF38BDF8))
                Spacer(Modifier.width(8.dp))
                Text(
                    "Upcoming / Future Daily Races",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    /**
     * A smaller version of the header above, with the same icon and tint value but 12.sp text and
     * a 6.dp gap.
     */
    internal val `lambda$_1873906875`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Info, contentDescription = "Future Races", tint = Color(0xFF38BDF8))
        Spacer(Modifier.width(6.dp))
        Text("Future Races", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$_6299390`: @Composable RowScope.() -> Unit = {
        Text("Dismiss", color = Color(0xFF7DD3FC), fontWeight = FontWeight.Bold)
    }

    internal val `lambda$_32974741`: @Composable RowScope.() -> Unit = {
        Text("Dismiss", color = Color(0xFFFCA5A5), fontWeight = FontWeight.Bold)
    }

    /**
     * This block and the Rank block below are gray 12.sp text with no receiver.
     */
    internal val `lambda$_2147109879`: @Composable () -> Unit = {
        Text("Search driver name...", color = Color.Gray, fontSize = 12.sp)
    }

    internal val `lambda$_17874459`: @Composable () -> Unit = {
        Text("Rank", color = Color.Gray, fontSize = 12.sp)
    }

    internal val `lambda$_2052405298`: @Composable RowScope.() -> Unit = {
        Text("Go", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The ColumnScope receiver matches the content type of a Material3 Card, which is how the card
     * below uses it; the inner Column adds 32.dp padding on every side and centers its children
     * horizontally.
     */
    internal val `lambda$212445441`: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                Icons.Default.Timer,
                contentDescription = "No Data",
                modifier = Modifier.size(48.dp),
                tint = Color.Gray
            )
            // The 16.dp gap between the icon and the title is twice the 8.dp gap between the title
            // and the message.
            Spacer(Modifier.height(16.dp))
            Text(
                "Data Unavailable Temporarily",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            // TextAlign.Center centers each wrapped line of this long message, while the Column's
            // alignment only centers the text block as a whole.
            Text(
                "Please ensure you are signed into your PlayStation Network account to view live Daily Races and leaderboards.",
                color = Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }

    /**
     * Card sits 32.dp from neighbouring items above and below, outside its border. The 1.dp border
     * color 0x15FFFFFF is white with alpha 0x15, which is 21 of 255, about 8% opacity. The border
     * is drawn with the same 12.dp rounded shape as the card, so the two outlines match.
     */
    internal val `lambda$349345203`: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 32.dp)
                .border(1.dp, Color(0x15FFFFFF), RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
            content = `lambda$212445441`
        )
    }
}
