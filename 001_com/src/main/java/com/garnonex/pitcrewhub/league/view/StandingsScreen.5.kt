package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lays out the league name and logo fields, their buttons and the web address field with its error line.
@Composable
private fun StandingsScreenContent(
    newLeagueUploadedLogo: MutableState<String?>,
    newLeagueWebUrl: MutableState<String>,
    newLeagueName: MutableState<String>,
    coroutineScope: CoroutineScope,
    leagueErrorMsg: MutableState<String?>,
) {
    // Form for a brand new league: a name and an optional logo.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Enter a name and optional logo for your league:",
            color = Color.LightGray,
            style = MaterialTheme.typography.bodyMedium,
        )

        // An uploaded logo wins over one taken from the web address.
        val activeNewLogo = newLeagueUploadedLogo.value
            ?: newLeagueWebUrl.value.trim().takeIf { it.isNotBlank() }
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar reads the chosen logo and the typed name here, so editing the name, the
            // address or the upload redraws it.
            LeagueLogoAvatar(activeNewLogo, newLeagueName.value, 56.dp)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The upload runs in the given coroutine scope rather than inside the click
                // handler, and its result lands in newLeagueUploadedLogo, which redraws the
                // avatar.
                Button(
                    onClick = { coroutineScope.launch { uploadLeagueLogo(newLeagueUploadedLogo) } },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF334155),
                        contentColor = Color.White,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) { ClearLogoButtonContent(newLeagueUploadedLogo) }
                // Removing the upload lets a non-blank web address become the logo source again on
                // the next recomposition.
                if (newLeagueUploadedLogo.value != null) {
                    TextButton(
                        onClick = {
                            newLeagueUploadedLogo.value = null
                        },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
                    ) { Text("Remove logo", color = Color(0xFFCC5555)) }
                }
            }
        }

        OutlinedTextField(
            value = newLeagueName.value,
            onValueChange = {
                newLeagueName.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("League name") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = Color(0xFFF59E0B),
                focusedBorderColor = Color(0xFFF59E0B),
            ),
        )

        OutlinedTextField(
            value = newLeagueWebUrl.value,
            onValueChange = { url ->
                newLeagueWebUrl.value = url
                if (url.trim().isNotBlank() && newLeagueUploadedLogo.value != null) {
                    // Typing a non-blank web address drops any uploaded logo, so the logo always
                    // comes from one source. Clearing the address again does not bring the upload
                    // back.
                    newLeagueUploadedLogo.value = null
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Column {
                    Text("League web address")
                    // The hint about fetching a logo from the address shows only while nothing is
                    // uploaded, because an upload would be used instead.
                    if (newLeagueUploadedLogo.value == null) {
                        Text("e.g. www.league.example. If provided, we'll try to automatically retrieve their logo", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                    }
                }
            },
            placeholder = { Text("www.league.example") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = Color(0xFFF59E0B),
                focusedBorderColor = Color(0xFFF59E0B),
            ),
        )

        // The error line takes space only while a message is set; a null message leaves no gap in
        // the column.
        leagueErrorMsg.value?.let {
            Text(it, color = Color.Red, style = MaterialTheme.typography.bodySmall)
        }
    }
}
