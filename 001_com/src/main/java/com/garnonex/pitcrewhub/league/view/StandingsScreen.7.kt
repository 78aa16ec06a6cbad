package com.garnonex.pitcrewhub.league.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun leagueEditPanel(
    editLeagueUploadedLogo: MutableState<String?>,
    editLeagueWebUrl: MutableState<String>,
    editLeagueName: MutableState<String>,
    coroutineScope: CoroutineScope,
    editLeagueErrorMsg: MutableState<String?>,
) {
    // These delegates write straight into the caller's MutableState objects, so every edit here is
    // visible to the owner without a separate callback.
    var uploadedLogo by editLeagueUploadedLogo
    var webUrl by editLeagueWebUrl
    var name by editLeagueName
    // This one is read-only: the panel shows the error but never sets or clears it.
    val errorMsg by editLeagueErrorMsg

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "Update the league name and customize the logo:",
            color = Color.LightGray,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Live preview of the logo being edited (uploaded image preferred,
        // else the typed URL) plus a button that picks an image to upload.
        val previewLogo = (uploadedLogo ?: webUrl.trim().ifBlank { null })
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The preview logo is null when nothing is uploaded and the URL is empty or only
            // whitespace. The URL is trimmed for the preview only; webUrl keeps the spaces as
            // typed.
            LeagueLogoAvatar(
                logoUrl = previewLogo,
                leagueName = name,
                size = 56.dp,
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // This coroutine runs on the caller's scope, so the picked image is
                            // written back into the caller's state. A null result leaves any
                            // current upload in place.
                            pickLeagueLogoImage()?.let { uploadedLogo = it }
                        }
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF334155),
                        contentColor = Color.White,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(
                        if (uploadedLogo != null) "Change image" else "Browse image",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Removing the upload makes the preview fall back to the typed URL, if there is
                // one.
                if (uploadedLogo != null) {
                    TextButton(
                        onClick = { uploadedLogo = null },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
                    ) { Text("Remove upload", style = MaterialTheme.typography.labelSmall, color = Color(0xFFFB8500)) }
                }
            }
        }
        // The name is stored exactly as typed; no trimming or validation happens in this panel.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("League name") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color(0xFFF59E0B),
                cursorColor = Color(0xFFF59E0B),
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = webUrl,
            onValueChange = {
                webUrl = it
                // A typed URL replaces any uploaded image.
                uploadedLogo = null
            },
            label = {
                Text(if (uploadedLogo != null) "Logo URL" else "Or paste a logo URL (optional)")
            },
            placeholder = { Text("https://…") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color(0xFFF59E0B),
                cursorColor = Color(0xFFF59E0B),
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error line takes up space only while a message is set.
        errorMsg?.let {
            Text(text = it, color = Color.Red, style = MaterialTheme.typography.bodySmall)
        }
    }
}
