/*
 * A Compose entry point for a line chart of GtDrPoint values, with optional series labels, a spike
 * toggle, navigation callbacks and numeric settings that all have defaults, so callers pass only
 * what they need. Its body declares a local composable badge that shows a copy-confirmation
 * message. The badge is an extension on AnimatedVisibilityScope, so it can only be called inside
 * an animated-visibility content block. It takes its text from a MutableState the caller owns.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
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

@Composable
fun GtDrLineChart(
    points: List<GtDrPoint>,
    modifier: Modifier = Modifier,
    seriesNameShort: String? = null,
    seriesNameLong: String? = null,
    showSpikeOverToggle: Boolean = false,
    startSpikeOverMode: Boolean = false,
    onOpenLaps: (() -> Unit)? = null,
    onOpenPitCalculator: (() -> Unit)? = null,
    extraUndercutAddPct: Float = 0.001f,
    deltaExpectedSeconds: Float = 0f,
    lapsCount: Int = 0,
    pitLossSeconds: Float = 0f,
    limitLinePct: Float = 0f,
) {
    // Copy-feedback badge: a row with a check icon and the feedback message,
    // shown inside an animated visibility block.
    @Composable
    fun AnimatedVisibilityScope.CopyFeedbackBadge(
        copyFeedbackMessage: MutableState<String?>,
    ) {
        // Modifiers apply in order, so the first 8dp top padding sits outside the tinted rounded
        // shape, while the later 10dp horizontal and 4dp vertical padding falls inside the border.
        Row(
            modifier = Modifier
                .padding(top = 8.dp)
                .background(Color(0x2210B981), RoundedCornerShape(6.dp))
                .border(1.dp, Color(0x6610B981), RoundedCornerShape(6.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A null contentDescription makes accessibility services skip the icon and read only
            // the message text beside it.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = Color(0xFF10B981),
            )
            // Reading value here ties the badge to the state, so it recomposes when the message
            // changes, and orEmpty shows a null message as empty text.
            Text(
                text = copyFeedbackMessage.value.orEmpty(),
                color = Color(0xFF34D399),
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

}
