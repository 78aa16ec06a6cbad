/*
 * Renders a dashboard card that shows race position, lap progress, the fastest lap and the stint's
 * fastest lap in a two-by-two grid. All font sizes and spacings are multiplied by one scale factor
 * taken from the card's height. A compact mode, read from LocalUncMode, switches to short
 * uppercase bold labels with larger value text. Both lap times go through formatLapTime, and
 * position and lap show placeholder text for zero values.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Takes raw integers and applies no validation beyond the display checks below. A position of zero
 * or less shows as "--" and a current lap of zero is shown as an out lap. Both lap times go to
 * formatLapTime unchanged, so their units and any empty-value text come from that function.
 */
@Composable
fun SessionStatsCard(
    modifier: Modifier = Modifier,
    position: Int,
    totalPositions: Int,
    currentLap: Int,
    totalLaps: Int,
    fastestLapTime: Int,
    stintFastestTime: Int
) {
    DashboardCard(
        modifier = modifier,
        title = "Session Info"
    ) {
        // BoxWithConstraints supplies maxHeight, which drives the scale factor for every text size
        // and gap in this card.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 0.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            val isUncMode = LocalUncMode.current
            // A height of 180 dp gives scale 1.0 and 90 dp gives 0.5. A 50 dp card gives about
            // 0.28, which is raised to 0.4, and an unbounded height divides to infinity and is
            // clamped to 5.0.
            val scale = (maxHeight.value / 180f).coerceIn(0.4f, 5.0f)
            
            // Compact mode shrinks the labels but enlarges the values. At scale 1.0 the main
            // values are 48 sp instead of 29 sp and the labels are 12 sp instead of 16 sp.
            val labelFontSize = if (isUncMode) (12f * scale).sp else (16f * scale).sp
            val valueFontSize = if (isUncMode) (48f * scale).sp else (29f * scale).sp
            val subValueFontSize = if (isUncMode) (34f * scale).sp else (22f * scale).sp
            val subLabelFontSize = if (isUncMode) (11f * scale).sp else (13f * scale).sp
            
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Top Row: Position and Lap
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = if (isUncMode) (1f * scale).dp else (3f * scale).dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Position
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = if (isUncMode) "POS" else "Position",
                            color = Color.Gray,
                            fontSize = labelFontSize,
                            fontWeight = if (isUncMode) FontWeight.Bold else FontWeight.Normal
                        )
                        // totalPositions is printed as given, so a positive position with a total
                        // of 0 renders as "3/0".
                        Text(
                            text = if (position > 0) "$position/$totalPositions" else "--",
                            color = Color.White,
                            fontSize = valueFontSize,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    
                    // Lap
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = if (isUncMode) "LAP" else "Lap",
                            color = Color.Gray,
                            fontSize = labelFontSize,
                            fontWeight = if (isUncMode) FontWeight.Bold else FontWeight.Normal
                        )
                        Text(
                            text = when {
                                // Branch order matters because the zero-lap cases must win before
                                // any numeric format. For example, lap 0 of 20 gives "Out/20", lap
                                // 0 with no total gives "Out", lap 5 of 20 gives "5/20", and lap 5
                                // with a total of 0 gives "5".
                                currentLap == 0 && totalLaps > 0 -> "Out/$totalLaps"
                                currentLap == 0 -> "Out"
                                totalLaps > 0 -> "$currentLap/$totalLaps"
                                else -> "$currentLap"
                            },
                            color = Color.White,
                            fontSize = valueFontSize,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                
                // The gap between the two rows scales like the text, so it is 5 dp at scale 1.0 in
                // normal mode and 2 dp in compact mode.
                Spacer(modifier = Modifier.height(if (isUncMode) (2f * scale).dp else (5f * scale).dp))
                
                // Bottom Row: Fastest and Stint Fastest
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = if (isUncMode) (1f * scale).dp else (3f * scale).dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Fastest Lap
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = if (isUncMode) "BEST" else "Fastest Lap",
                            color = Color.Gray,
                            fontSize = subLabelFontSize,
                            fontWeight = if (isUncMode) FontWeight.Bold else FontWeight.Normal
                        )
                        // Amber marks the overall fastest lap so it reads apart from the blue
                        // stint value beside it, since both use the same size and formatter.
                        Text(
                            text = formatLapTime(fastestLapTime),
                            color = Color(0xFFFBBF24),
                            fontSize = subValueFontSize,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    
                    // Stint Fastest
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = if (isUncMode) "STINT" else "Stint Fastest",
                            color = Color.Gray,
                            fontSize = subLabelFontSize,
                            fontWeight = if (isUncMode) FontWeight.Bold else FontWeight.Normal
                        )
                        // This uses the same formatLapTime call as the overall best, so any change
                        // to that formatter affects both cells alike.
                        Text(
                            text = formatLapTime(stintFastestTime),
                            color = Color(0xFF38BDF8),
                            fontSize = subValueFontSize,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
