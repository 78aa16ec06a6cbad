/*
 * Holds fixed pieces of time-trials UI as composable values created once in an object, so callers
 * can pass the same lambda instances into slots instead of building new ones on each
 * recomposition. The receiver type decides where each fits: RowScope lambdas fill button-style row
 * content, plain no-receiver lambdas fill slots such as a text field's placeholder or label, and
 * the ColumnScope and LazyItemScope ones form an empty-state card. The only link between members
 * is that the lazy-item card uses the column lambda as its content, reading it from the object
 * when the card composes.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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

/** Extracted lambda callbacks from TimeTrialsScreen.kt */
object ComposableSingletonsTimeTrialsScreenKt {
    /**
     * Icon-and-label content for a share action; the 16 dp icon and 4 dp spacer keep the pair
     * compact beside the 12 sp label.
     */
    internal val lambda27426123: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = "Share Selection",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF5865F2)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Share", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val lambda1712576799: @Composable RowScope.() -> Unit = @Composable {
        Text("View Photos ↗", color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val lambdaMinus887318162: @Composable RowScope.() -> Unit = @Composable {
        Text("Close", color = Color.LightGray)
    }

    /**
     * Both "Dismiss" labels differ only in tint, so swapping one for the other changes how that
     * dismiss action looks.
     */
    internal val lambdaMinus1808330176: @Composable RowScope.() -> Unit = @Composable {
        Text("Dismiss", color = Color(0xFF7DD3FC), fontWeight = FontWeight.Bold)
    }

    internal val lambdaMinus1835005527: @Composable RowScope.() -> Unit = @Composable {
        Text("Dismiss", color = Color(0xFFFCA5A5), fontWeight = FontWeight.Bold)
    }

    /**
     * Has no receiver scope, so it fits slots typed as a plain composable, such as a text field
     * placeholder.
     */
    internal val lambda345826631: @Composable () -> Unit = @Composable {
        Text("Search driver name...", color = Color.Gray, fontSize = 12.sp)
    }

    /**
     * Same shape as the placeholder above, for a slot showing "Rank".
     */
    internal val lambdaMinus1819905245: @Composable () -> Unit = @Composable {
        Text("Rank", color = Color.Gray, fontSize = 12.sp)
    }

    internal val lambda440531212: @Composable RowScope.() -> Unit = @Composable {
        Text("Go", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Empty-state body; the inner Column with fillMaxWidth and CenterHorizontally centers the icon
     * and both texts across the full card width, which the card's ColumnScope alone does not do.
     */
    internal val lambdaMinus1589585345: @Composable ColumnScope.() -> Unit = @Composable {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.Timer,
                contentDescription = "No Data",
                modifier = Modifier.size(48.dp),
                tint = Color.Gray
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                "Data Unavailable Temporarily",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "Please ensure you are signed into your PlayStation Network account to view live Time Trial events and leaderboards.",
                color = Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }

    internal val lambdaMinus1452685583: @Composable LazyItemScope.() -> Unit = @Composable {
        // Padding comes before border in the modifier chain, so the 32 dp vertical gap sits
        // outside the drawn border, and the border uses the same 12 dp rounded shape as the card
        // so their corners line up.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 32.dp)
                .border(1.dp, Color(0x15FFFFFF), RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
            content = lambdaMinus1589585345
        )
    }
}
