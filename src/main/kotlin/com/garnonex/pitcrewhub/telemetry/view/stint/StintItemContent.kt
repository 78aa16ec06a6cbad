/*
 * Draws one stint card in a lazy list, looking up the stint by index in items. The card counts as
 * selected when the stint's id is a key in selectedStintRoles, and that choice sets its border and
 * fill. The same map, the current role and a remembered menu flag go to StintRowContent, which
 * draws the card's contents.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.garnonex.pitcrewhub.telemetry.view.SavedStintGroup

class StintItemContent(
    private val items: List<SavedStintGroup>,
    private val selectedStintRoles: SnapshotStateMap<String, StintRaceRole>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must fall inside items; an index outside it throws instead of drawing an empty
        // card.
        val item = items[index]
        val isSelected = selectedStintRoles.containsKey(item.stintId)
        // A stint missing from the map still gets RACE_STINT_1 as currentRole, so isSelected, not
        // the role, tells whether the stint is chosen.
        val role = selectedStintRoles[item.stintId] ?: StintRaceRole.RACE_STINT_1
        // The menu flag is remembered for this item only, so it goes back to closed if the item
        // leaves composition.
        val showRoleMenu = remember { mutableStateOf(false) }
        with(lazyItemScope) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        1.dp,
                        (if (isSelected) Color(0xFF38BDF8).copy(alpha = 0.5f) else Color.White.copy(
                            alpha = 0.05f
                        )),
                        RoundedCornerShape(8.dp),
                    ),
                shape = RoundedCornerShape(8.dp),
                color = if (isSelected) Color(0xFF334155) else Color(0xFF0F172A),
            ) {
                StintRowContent(
                    isSelected = isSelected,
                    stint = item,
                    selectedStintRoles = selectedStintRoles,
                    currentRole = role,
                    showRoleMenu = showRoleMenu,
                )
            }
        }
    }
}
