/*
 * Draws a rounded pill badge that sums up a PatreonStatus. A when picks one of three styles
 * (patron, linked, or neither) and destructures it into a background brush, border color, text
 * color and label. These then style a Row that shows the label and, when present, the formatted
 * pledge. The badge holds no state of its own and redraws from whatever status it is given.
 */
package com.garnonex.pitcrewhub.about.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.pitcrewhub.patreon.model.PatreonStatus

@Composable
fun MembershipBadge(
    patreonStatus: PatreonStatus,
    modifier: Modifier = Modifier
) {
    // Order matters here: isPatron is checked before connected, so a status with both flags set
    // gets the patron style.
    val (bgBrush, borderColor, textColor, label) = when {
        patreonStatus.isPatron -> {
            // A non-blank tierName is appended in parentheses, so tier "Gold" gives "★ Active
            // Patron (Gold)", while a null or blank tier leaves the label as "★ Active Patron".
            Quadruple(
                Brush.horizontalGradient(listOf(Color(0xFFFF424D), Color(0xFFF59E0B))),
                Color(0xFFFBBF24), // Gold border
                Color.White,
                "★ Active Patron" + if (!patreonStatus.tierName.isNullOrBlank()) " (${patreonStatus.tierName})" else ""
            )
        }
        patreonStatus.connected -> {
            Quadruple(
                Brush.horizontalGradient(listOf(Color(0xFF1E293B), Color(0xFF334155))),
                Color(0xFF38BDF8), // Blue border
                Color(0xFF38BDF8),
                "Patreon Linked"
            )
        }
        else -> {
            // This is the fallback when neither isPatron nor connected is true.
            Quadruple(
                Brush.horizontalGradient(listOf(Color(0xFF1E293B), Color(0xFF0F172A))),
                Color(0x33FFFFFF), // translucent white
                Color.Gray,
                "Not Linked"
            )
        }
    }

    // The same 16.dp rounded shape is passed to background and border so their corners line up.
    Row(
        modifier = modifier
            .background(brush = bgBrush, shape = RoundedCornerShape(16.dp))
            .border(1.dp, borderColor, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        // The pledge part is shown only for a non-blank formattedPledge, and the spacer keeps it
        // apart from the label.
        if (!patreonStatus.formattedPledge.isNullOrBlank()) {
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "• ${patreonStatus.formattedPledge}",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
