/*
 * Builds two parameterless composable lambdas used in the app drawer: an amber "PRO" badge and a
 * red logout icon. Each is a val in an internal object, so it is created once on first access to
 * the object, and every caller gets the same lambda instance. The badge is a Box that paints a
 * horizontal gradient pill with 4.dp corners and pads its content. Inside that pill, a Row lays
 * out a star and a text label.
 */
package com.garnonex.pitcrewhub.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Star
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
 * ComposableSingletons for AppDrawerContent
 * Cached Composable lambdas to prevent unnecessary recompositions
 */
internal object ComposableSingletonsAppDrawerContent {
    
    // Premium badge content (static, no parameters)
    val proBadge: @Composable () -> Unit = {
        // Amber gradient pill behind the badge
        Box(
            modifier = Modifier
                .background(
                    brush = Brush.horizontalGradient(listOf(Color(0xFFF59E0B), Color(0xFFD97706))),
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 4.dp, vertical = 1.dp)
        ) {
            // Places the star and the label side by side with a 2.dp gap and centers them
            // vertically inside the pill. The star is sized in dp and the text in sp. At the
            // default font scale both come out at about 7 units. With a larger system font scale,
            // the text grows while the star keeps its size.
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Star icon
                androidx.compose.material3.Icon(
                    imageVector = Icons.Default.Star,
                    contentDescription = "PRO",
                    modifier = Modifier.size(7.dp),
                    tint = Color.Black
                )
                
                // "PRO" text
                Text(
                    text = "PRO",
                    color = Color.Black,
                    fontSize = 7.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
    
    // Logout icon content (static, no parameters)
    val logoutIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Default.ExitToApp,
            contentDescription = "Logout",
            tint = Color(0xFFEF4444)
        )
    }
}
