package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import com.garnonex.pitcrewhub.telemetry.view.SavedStintGroup
import kotlin.jvm.internal.Ref

@Composable
private fun ToggleIcon(isExpanded: MutableState<Boolean>) {
    // Shows an up arrow while expanded and a down arrow while collapsed; the description stays the
    // same in both states.
    Icon(
        imageVector = if (isExpanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
        contentDescription = "Toggle Race",
        tint = Color.White
    )
}

/**
 * Renders one saved stint as a single row. Qualifying stints show "Quali" and never read the
 * counter. Race stints show the counter's current element, which this function only reads, so the
 * caller must advance it between race stints. The lap text puts the lap count before the formatted
 * total, so 12 laps gives "12L • " followed by the time.
 */
@Composable
private fun StintSummaryRow(
    isQuali: Boolean,
    raceStintCounter: Ref.IntRef,
    tire: TireCompound?,
    stint: SavedStintGroup,
    stintTotalMs: Long
) {
    Row(
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Stint index badge
        Text(
            text = if (isQuali) "Quali" else "Stint ${raceStintCounter.element}",
            color = if (isQuali) Color(0xFFC4B5FD) else Color.White, // Light violet for Qualies, white for Races
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.width(5.dp))

        // Mini tire compound capsule
        if (tire != null) {
            // The capsule takes its background and text colors from the compound itself.
            Box(
                modifier = Modifier
                    .background(tire.badgeBgColor, RoundedCornerShape(3.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = tire.code,
                    color = tire.badgeTextColor,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black
                )
            }
        } else {
            // With no compound set, this prompt takes the capsule's place, so the lap text keeps
            // the same position.
            Text(
                text = "+Tire",
                color = Color(0xFF38BDF8), // Sky blue accent
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        Spacer(modifier = Modifier.width(5.dp))

        // Lap count and total stint time
        Text(
            text = "${stint.laps.size}L • ${formatTotalRaceTime(stintTotalMs)}",
            color = Color.LightGray.copy(alpha = 0.85f),
            fontSize = 10.sp
        )
    }
}

@Composable
private fun RoleBadgeText(roleBadgeText: String) {
    Text(
        text = roleBadgeText,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
