/*
 * Holds fixed composable lambdas that supply button labels, a search hint and a search icon for a
 * dialog. Each is built once as a property of a single object, so every use reads the same lambda
 * instance instead of creating a new one.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$CloudShareDialogKt` {
    /**
     * The RowScope receiver lets this lambda serve as button content, which a Material3 button
     * lays out in a row.
     */
    internal val closeButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Close", fontWeight = FontWeight.Bold)
    }

    /**
     * Dims the label by drawing white at 70 percent alpha.
     */
    internal val cancelButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Cancel", color = Color.White.copy(alpha = 0.7f))
    }

    /**
     * At 40 percent alpha the hint reads fainter than the 70 percent cancel label.
     */
    internal val friendSearchPlaceholder: @Composable (() -> Unit) = {
        Text("Type username or paste Discord ID...", color = Color.White.copy(alpha = 0.4f))
    }

    internal val searchIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.Search, "Search", tint = Color.White.copy(alpha = 0.5f))
    }

    /**
     * The icon and the text use the same color value. A 4 dp spacer separates the 16 dp icon from
     * the 12 sp text.
     */
    internal val addFriendButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add Friend",
            modifier = Modifier.size(16.dp),
            tint = Color(4281908728L)
        )
        Spacer(Modifier.width(4.dp))
        Text("Friend", color = Color(4281908728L), fontSize = 12.sp)
    }
}
