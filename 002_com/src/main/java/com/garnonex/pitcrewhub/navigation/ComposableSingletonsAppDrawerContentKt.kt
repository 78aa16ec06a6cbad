/*
 * Holds ready-made composable lambdas for an exit prompt and a small badge. The exit prompt has
 * two button-style labels, a bold title and a message, and the badge is a star with a "TG" label.
 * The two labels take a RowScope receiver, so they only fit slots that supply one. The title and
 * message take no receiver and fit plain composable slots.
 */
package com.garnonex.pitcrewhub.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each field is initialized once, on first access to the object, so every caller gets the same
 * lambda instance for a given field.
 */
object `ComposableSingletons$AppDrawerContentKt` {
    /**
     * White label. The RowScope receiver means it can only be passed where a Row-scoped slot is
     * expected, such as a Material3 button's content.
     */
    internal val `lambda$1199790135`: @Composable RowScope.() -> Unit = {
        Text("Exit", color = Color.White)
    }

    /**
     * Unlike the white Exit label, it uses an explicit ARGB color, which sets the two choices
     * apart visually.
     */
    internal val `lambda$_1654724984`: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color(4287931320))
    }

    /**
     * Bold white text, in contrast to the regular-weight message below it.
     */
    internal val `lambda$_1178937693`: @Composable () -> Unit = {
        Text("Exit Application", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * The message uses its own explicit color, separate from the white title.
     */
    internal val `lambda$_733400382`: @Composable () -> Unit = {
        Text(
            "Are you sure you want to close Pit Crew Hub? Your login and settings will remain saved.",
            color = Color(4291548641)
        )
    }

    // "TG" badge: star icon and label on a horizontal gradient
    internal val `lambda$1255016113`: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .background(
                    Brush.horizontalGradient(listOf(Color(4294286859), Color(4292441862))),
                    RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 4.dp, vertical = 1.dp)
        ) {
            // spacedBy(2.dp) keeps a fixed 2 dp gap between icon and label, and vertical centering
            // lines up the 7 dp icon with the 7 sp text.
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The content description gives screen readers the full wording, since the visible
                // text is only the abbreviation.
                Icon(
                    Icons.Default.Star,
                    contentDescription = "\"Test-group\"(TG) version",
                    modifier = Modifier.size(7.dp),
                    tint = Color.Black
                )
                // The 7 sp size matches the 7 dp icon, and the black color matches the icon's
                // tint.
                Text("TG", color = Color.Black, fontSize = 7.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
