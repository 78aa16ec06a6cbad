/*
 * Builds two pieces of the login screen: a lazy-list extension that emits one row per saved driver
 * profile, and a warning panel whose button moves the shared tab state to index 2. Both take the
 * caller's MutableState<Int> for the active tab, so a write from either one recomposes whatever
 * reads that state. The three private functions at the top take an argument and do nothing.
 */
package com.garnonex.pitcrewhub.auth.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.data.PlayerProfileEntity

/**
 * Empty handler that discards its String; the two below do the same for a profile and for an id,
 * fitting callback slots where no action is wanted.
 */
private fun onSelectNoOp(
    it: String,
) {}

private fun onSelectProfileNoOp(it: PlayerProfileEntity) {}

private fun onDeleteNoOp(it: String) {}

// Switches the visible tab of the login screen.
private fun selectTab(index: Int, activeTab: MutableState<Int>) {
    // The index is stored as given, with no range check, and readers of activeTab recompose after
    // the write.
    activeTab.value = index
}

/**
 * An empty savedDrivers list adds no rows. No key is passed to items, so rows are identified by
 * their position in the list.
 */
fun LazyListScope.driverItems(
    savedDrivers: List<PlayerProfileEntity>,
    activeDriverId: String,
    driverTokenValidity: SnapshotStateMap<String, Boolean>,
    onSelectDriver: (PlayerProfileEntity) -> Unit,
    activeTab: MutableState<Int>,
    onDeleteDriver: (String) -> Unit
) {
    // driverItemContent is called once with the same arguments and builds a single lambda, and
    // every row uses that lambda, so rows can differ only by the item the list hands it.
    items(
        items = savedDrivers,
        itemContent = driverItemContent(
            savedDrivers = savedDrivers,
            activeDriverId = activeDriverId,
            driverTokenValidity = driverTokenValidity,
            onSelectDriver = onSelectDriver,
            activeTab = activeTab,
            onDeleteDriver = onDeleteDriver
        )
    )
}

/**
 * Stacks a header row, an explanation and a full-width button inside 12 dp padding, with 6 dp gaps
 * between them.
 */
@Composable
fun ColumnScope.AuthWarningContent(activeTab: MutableState<Int>) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The icon and title are vertically centred, with an 8 dp spacer between them.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = "Authentication Required",
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFFBBF24),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Authentication Expired / Token Disabled",
                color = Color(0xFFFDE68A),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = "Your driver profile is registered, but the Sony session (JSESSIONID / Token) has expired or was disabled. To restore live GT Sport Mode syncing, please provide a fresh JSESSIONID.",
            color = Color(0xFFFEF3C7),
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )

        // Opens the login tab so a fresh session can be entered.
        val onAuthClick = remember(activeTab) { { activeTab.value = 2 } }
        // onAuthClick stays the same lambda across recompositions while the activeTab object is
        // the same, and each click sets the value to 2 whatever it was before.
        Button(
            onClick = onAuthClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .pointerHoverIcon(PointerIcon.Hand),
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD97706)),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            content = sonyLoginScreenButtonLabel,
        )
    }
}
