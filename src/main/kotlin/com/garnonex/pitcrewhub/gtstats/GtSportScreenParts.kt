/*
 * Shared Compose pieces for the game-stats screens: a top bar, a clickable leaderboard row, a
 * name-and-rank search row, and a helper that builds a Discord share entry for a time trial
 * driver. None of them keep state of their own. LeaderboardSearchRow writes straight into the
 * caller's two MutableState holders and only calls back on Go, so the calling screen reads the
 * queries when onGo fires and decides what a search or jump means.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.UserProfileAvatar
import com.garnonex.pitcrewhub.discord.ShareTtDriverEntry

/** The top bar of the game-stats screens: drawer, back, title and the profile avatar. */
@Composable
internal fun GtSportTopBar(title: String, onOpenDrawer: () -> Unit, onBack: () -> Unit, onNavigateToProfile: () -> Unit) {
    // Dark slate container with white title and navigation icons, the same colours GtStatsScreen
    // sets on its own bar, so screens using either bar look alike.
    CenterAlignedTopAppBar(
        title = { Text(title, fontWeight = FontWeight.ExtraBold) },
        navigationIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both buttons sit in one Row because the app bar has a single navigation slot;
                // the drawer opens on the left and back sits to its right.
                IconButton(onClick = onOpenDrawer) { Icon(Icons.Filled.Menu, contentDescription = "Menu") }
                IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBackIosNew, contentDescription = "Back") }
            }
        },
        actions = { UserProfileAvatar(onAvatarClicked = onNavigateToProfile, modifier = Modifier.padding(end = 12.dp)) },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = Color(0xFF0F172A), titleContentColor = Color.White, navigationIconContentColor = Color.White
        )
    )
}

/** One leaderboard row; the highlighted one is the driver searched for. */
@Composable
internal fun LeaderboardRow(
    rank: Int, name: String, onlineId: String, country: String, time: String, gap: String, car: String,
    highlighted: Boolean, onClick: () -> Unit
) {
    // Modifier order matters here: background and clickable come before padding, so the rounded
    // tint and the tap area cover the whole row, padding included. The highlight is a
    // semi-transparent blue (alpha 0x55), so it blends with what lies underneath.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (highlighted) Color(0x553B82F6) else Color(0xFF1E293B), RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Rank, time and gap have fixed widths so these columns line up from row to row; the name
        // and car texts split the remaining width in a 1 : 0.7 ratio.
        Text("#$rank", color = Color(0xFFFACC15), fontWeight = FontWeight.Bold, modifier = Modifier.width(56.dp))
        // The country code is upper-cased for display, so "gb" shows as "GB".
        Text("$name ($onlineId) ${country.uppercase()}", color = Color.White, modifier = Modifier.weight(1f))
        Text(car, color = Color(0xFF94A3B8), fontSize = 12.sp, modifier = Modifier.weight(0.7f))
        Text(time, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.width(90.dp))
        Text(gap, color = Color(0xFFF87171), fontSize = 12.sp, modifier = Modifier.width(80.dp))
    }
}

/** Search by name and jump to a rank: the placeholders and the Go button come from each screen. */
@Composable
internal fun LeaderboardSearchRow(
    nameQuery: MutableState<String>,
    rankQuery: MutableState<String>,
    namePlaceholder: @Composable () -> Unit,
    rankPlaceholder: @Composable () -> Unit,
    goContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    onGo: () -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        val colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)
        OutlinedTextField(nameQuery.value, { nameQuery.value = it }, placeholder = namePlaceholder, singleLine = true, colors = colors, modifier = Modifier.weight(1f))
        // Every edit is filtered down to digits before it is stored, so the rank state never holds
        // any other character: pasting "12a3" leaves "123". The field can still be empty, and onGo
        // must handle that case.
        OutlinedTextField(rankQuery.value, { rankQuery.value = it.filter { c -> c.isDigit() } }, placeholder = rankPlaceholder, singleLine = true, colors = colors, modifier = Modifier.width(110.dp))
        // onGo gets no arguments; the caller reads nameQuery and rankQuery itself. No check is
        // made here beyond the digit filter above.
        TextButton(onClick = onGo, content = goContent, modifier = Modifier.background(Color(0xFFFACC15), RoundedCornerShape(8.dp)))
    }
}

/**
 * Passes its arguments in the same order to ShareTtDriverEntry, so the call sites in the screens
 * do not build that type directly.
 */
internal fun shareEntry(rank: Int, nickname: String, timeStr: String, gapStr: String, carName: String, percentage: String, classification: String) =
    ShareTtDriverEntry(rank, nickname, timeStr, gapStr, carName, percentage, classification)
