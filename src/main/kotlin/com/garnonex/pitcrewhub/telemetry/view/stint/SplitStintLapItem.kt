/*
 * Renders one row of a lazy lap list that is split into stints. Each row is a lap card whose fill
 * and border show its pit status. A pit-in lap also gets a banner below it that links the stint it
 * ends to the one that follows. The class is built once with the lap lists and lookups, and its
 * invoke extension is then called per index inside a lazy list item scope. Pit status comes from
 * pitInLapIds and the neighbouring entries of sortedLaps, and the card body is drawn by
 * SplitStintLapContent.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.data.SavedLapEntity

/**
 * The lists are only read here. pitInLapIds is a snapshot list, so reading it inside invoke lets
 * Compose recompose rows when pit marks change.
 */
class SplitStintLapItem(
    private val items: List<SavedLapEntity>,
    private val lapToSegmentIndex: Map<Long, Int>,
    private val stintAccentColors: List<Color>,
    private val sortedLaps: List<SavedLapEntity>,
    private val pitInLapIds: SnapshotStateList<Long>,
    private val segments: List<List<SavedLapEntity>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The lap comes from items, but its neighbours come from sortedLaps at the same index, so
        // both lists must share order and length for the pit flags to match the shown lap.
        val item = items[index]
        // A lap that is missing from the map falls back to stint 0.
        val segIdx = lapToSegmentIndex[item.id] ?: 0
        // Accent colours cycle through the list: with 4 colours, stint 5 uses colour 1.
        val segColor = stintAccentColors[segIdx % stintAccentColors.size]
        // The final lap is never shown as pit-in, since no stint follows it.
        val isPitIn = index < sortedLaps.lastIndex && pitInLapIds.contains(item.id)
        // A lap counts as pit-out when the lap before it in sortedLaps was marked pit-in, so the
        // first lap never is.
        val isPitOut = index > 0 && pitInLapIds.contains(sortedLaps[index - 1].id)

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Lap card tinted by its pit status
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(6.dp),
                color = when {
                    // Pit-in is checked first, so a lap that is both pit-in and pit-out gets the
                    // amber style.
                    isPitIn -> Color(0xFFF59E0B).copy(alpha = 0.16f)
                    isPitOut -> Color(0xFF10B981).copy(alpha = 0.16f)
                    else -> Color(0xFF0F172A)
                },
                border = BorderStroke(
                    1.dp, 
                    when {
                        isPitIn -> Color(0xFFF59E0B)
                        isPitOut -> Color(0xFF10B981)
                        else -> Color.White.copy(alpha = 0.07f)
                    }
                )
            ) {
                // The card body receives the computed stint index, colour and pit flags along with
                // the raw lists.
                SplitStintLapContent(
                    segments = segments,
                    segColor = segColor,
                    segIdx = segIdx,
                    lap = item,
                    idx = index,
                    sortedLaps = sortedLaps,
                    isPitIn = isPitIn,
                    pitInLapIds = pitInLapIds,
                    isPitOut = isPitOut
                )
            }

            // Pit stop divider between the two stints
            if (isPitIn && index < sortedLaps.lastIndex) {
                // Indexing forward is within bounds because of the lastIndex check above. This
                // next lap opens the new stint and is labelled as Pit Out.
                val nextLap = sortedLaps[index + 1]
                // Stint numbers in the banner are one-based: for segIdx 0 it reads End of Stint 1
                // and Start of Stint 2.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .background(
                            color = Color(0xFFF59E0B).copy(alpha = 0.15f),
                            shape = RoundedCornerShape(6.dp)
                        )
                        .border(
                            width = 1.dp,
                            color = Color(0xFFF59E0B).copy(alpha = 0.5f),
                            shape = RoundedCornerShape(6.dp)
                        )
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Text log of transition
                    Text(
                        text = "🔧 PIT STOP • End of Stint ${segIdx + 1} (Pit In: Lap ${item.lapNumber})  ➔  Start of Stint ${segIdx + 2} (Pit Out: Lap ${nextLap.lapNumber})",
                        color = Color(0xFFFBBF24),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
