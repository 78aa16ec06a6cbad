/*
 * Draws one row of a stint picker: a checkbox, a label block with an optional tire badge and a
 * track and best-lap line, and, only while selected, a role tag that opens a role menu. Selection
 * lives in the caller's selectedStintRoles map, keyed by stintId: having a key means the stint is
 * selected, and the value is its role. The row only writes to that map and to showRoleMenu. It
 * shows a change only after the caller recomposes it with isSelected and currentRole that match
 * the map again.
 */
package com.garnonex.pitcrewhub.telemetry.view.stint

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import com.garnonex.pitcrewhub.telemetry.view.SavedStintGroup
import com.garnonex.pitcrewhub.telemetry.view.formatLapTime

/**
 * Checking the box adds stint.stintId to the map with currentRole, and unchecking removes that
 * key, so the map never holds an unselected stint. currentRole is the role written on check, so
 * the caller must supply one even for an unselected row. showRoleMenu belongs to the caller and is
 * used for this row's menu.
 */
@Composable
internal fun StintRowContent(
    isSelected: Boolean,
    stint: SavedStintGroup,
    selectedStintRoles: SnapshotStateMap<String, StintRaceRole>,
    currentRole: StintRaceRole,
    showRoleMenu: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // --- LEFT SIDE: SELECT ---
        Checkbox(
            checked = isSelected,
            onCheckedChange = { checked ->
                if (checked) selectedStintRoles[stint.stintId] = currentRole else selectedStintRoles.remove(stint.stintId)
            },
            colors = CheckboxDefaults.colors(checkedColor = Color(0xFF0284C7), checkmarkColor = Color.White)
        )

        Spacer(modifier = Modifier.width(6.dp))

        // weight(1f) gives the text column all the width left after the checkbox and spacer. This
        // keeps the role tag at the right edge, however long the label is.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Selected stints show the chosen role, others their saved role or stint number
                val label = if (isSelected) "${currentRole.displayName} • ${stint.laps.size} Laps" else {
                    // An unselected stint with a saved stintRole shows that role's displayName,
                    // and one without shows its number. For example, stintRole null, stintNumber 3
                    // and 12 laps gives "Stint #3 • 12 Laps". The lap count is always laps.size.
                    if (stint.stintRole != null) "${StintRaceRole.fromCode(stint.stintRole).displayName} • ${stint.laps.size} Laps" else "Stint #${stint.stintNumber} • ${stint.laps.size} Laps"
                }
                Text(
                    text = label,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    color = Color.White
                )
                Spacer(modifier = Modifier.width(6.dp))
                // The badge appears only when TireCompound.fromCode returns a compound for
                // stint.tireType. A null result draws nothing, and the 6.dp spacer above stays in
                // place.
                val compound = TireCompound.fromCode(stint.tireType)
                if (compound != null) {
                    Box(
                        modifier = Modifier
                            .background(compound.badgeBgColor, RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp)
                    ) {
                        Text(
                            compound.code,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            color = compound.badgeTextColor
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(2.dp))
            // The secondary line joins trackName with the best lap, and formatLapTime decides how
            // bestLapTimeMillis is shown.
            Text(
                text = "${stint.trackName} • Best: ${formatLapTime(stint.bestLapTimeMillis)}",
                fontSize = 11.sp,
                color = Color.LightGray.copy(alpha = 0.7f)
            )
        }

        // --- RIGHT SIDE: TAGGING ---

        if (isSelected) {
            // The Box holds both the tag and the DropdownMenu, so the menu opens anchored to the
            // tag and not to the whole row.
            Box {
                // A tap only sets showRoleMenu to true. The menu reads that value for expanded,
                // and a dismiss sets it back to false.
                Surface(
                    modifier = Modifier.clickable { showRoleMenu.value = true },
                    shape = RoundedCornerShape(6.dp),
                    // Tinted background from the role color
                    color = currentRole.badgeColor.copy(alpha = 0.2f),
                    // 1.dp border in the role color
                    border = BorderStroke(1.dp, currentRole.badgeColor.copy(alpha = 0.6f))
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            currentRole.displayName,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            // Role color for the text
                            color = currentRole.badgeColor
                        )
                        // The contentDescription is null, so the arrow is decorative and the role
                        // name beside it carries the meaning.
                        Icon(
                            Icons.Default.ArrowDropDown,
                            null,
                            modifier = Modifier.size(16.dp),
                            tint = currentRole.badgeColor
                        )
                    }
                }

                // Role picker menu
                DropdownMenu(
                    expanded = showRoleMenu.value,
                    onDismissRequest = { showRoleMenu.value = false },
                    modifier = Modifier.background(Color(0xFF1E293B))
                ) {
                    // The menu lists one item per StintRaceRole entry, in declaration order. A
                    // click replaces this stint's value in the map, so the stint stays selected
                    // with the new role, and it closes the menu in the same handler. Picking the
                    // current role again rewrites the same value.
                    StintRaceRole.entries.forEach { role ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    role.displayName,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 11.sp,
                                    color = Color.White
                                )
                            },
                            leadingIcon = {
                                Box(
                                    Modifier
                                        .size(8.dp)
                                        .background(role.badgeColor, CircleShape)
                                )
                            },
                            onClick = {
                                selectedStintRoles[stint.stintId] = role
                                showRoleMenu.value = false
                            }
                        )
                    }
                }
            }
        }
    }
}
