package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.data.SavedRaceEntity

// Italic note line shown on a race card, wrapped in quotation marks.
@Composable
private fun RaceNoteLine(race: SavedRaceEntity) {
    // The notes are inserted as-is, without trimming or length limits.
    Text(
        text = "\u275d ${race.notes} \u275e",
        color = Color.LightGray.copy(alpha = 0.85f),
        fontSize = 12.sp,
        fontStyle = FontStyle.Italic,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
    )
}

// Reads and writes the card's expanded flag held in its state.
private var MutableState<Boolean>.isExpandedValue: Boolean
    /**
     * Reading through value registers a snapshot read, so any composable using this flag
     * recomposes when it changes.
     */
    inline get() = value
    /**
     * Writing value schedules recomposition of every reader of this state.
     */
    inline set(v) { value = v }
