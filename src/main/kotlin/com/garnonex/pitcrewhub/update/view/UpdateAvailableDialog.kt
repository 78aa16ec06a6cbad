/*
 * Shows the update prompt in an AlertDialog where isMandatory turns off every way to dismiss it:
 * outside click, back press and the Later button. The version shown comes from
 * UpdateCheckerService for the current platform, and Download opens that platform's URL. Later
 * stores the version through SettingsManager and then calls onDismiss.
 */
package com.garnonex.pitcrewhub.update.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.about.model.AboutMetadata
import com.garnonex.pitcrewhub.update.model.AppVersionInfo
import com.garnonex.pitcrewhub.update.service.UpdateCheckerService
import kotlinx.coroutines.launch

/**
 * Offers the newer version: Download, Release Notes and, unless the update is mandatory, Later,
 * which remembers this version as dismissed. A mandatory update can't be dismissed. (Not in a file
 * named UpdateDialog.kt: the compiler's ComposableSingletons$UpdateDialogKt is the first commit's.)
 */
@Composable
fun UpdateDialog(versionInfo: AppVersionInfo, isMandatory: Boolean, onDismiss: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    val coroutineScope = rememberCoroutineScope()
    // latest is read once per composition and shared by the title, the body and the value saved on
    // Later, so the stored version matches the one shown.
    val latest = UpdateCheckerService.getPlatformLatestVersion(versionInfo)
    // onDismissRequest checks isMandatory as well as the DialogProperties flags, so no outside
    // click or back press reaches onDismiss for a required update.
    AlertDialog(
        onDismissRequest = { if (!isMandatory) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !isMandatory, dismissOnClickOutside = !isMandatory),
        title = { Text(versionInfo.title ?: "Update available: v$latest") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The line places the two versions side by side; the dialog itself makes no
                // comparison.
                Text("Version v$latest is available. You have ${AboutMetadata.APP_VERSION}.")
                // A null releaseDate drops this line, and an empty highlights list adds no
                // bullets.
                versionInfo.releaseDate?.let { Text("Released $it", fontSize = 12.sp, color = Color(0xFF94A3B8)) }
                versionInfo.highlights.forEach { Text("• $it", fontSize = 13.sp) }
                if (isMandatory) {
                    Text("This update is required to keep using Pit Crew Hub.", color = Color(0xFFEF4444), fontWeight = FontWeight.Bold)
                }
            }
        },
        confirmButton = {
            Button(onClick = { uriHandler.openUri(UpdateCheckerService.getPlatformDownloadUrl(versionInfo)) }) { Text("Download") }
        },
        dismissButton = {
            Row {
                // Release Notes appears only when a URL exists, so a mandatory update with no URL
                // shows no buttons beside Download.
                versionInfo.releaseNotesUrl?.let { url ->
                    TextButton(onClick = { uriHandler.openUri(url) }, content = `ComposableSingletons$UpdateDialogKt`.releaseNotesButtonContent)
                }
                if (!isMandatory) {
                    TextButton(
                        onClick = {
                            coroutineScope.launch {
                                // These calls run in order inside the coroutine, so onDismiss runs
                                // only after the setting call returns, and is not reached if that
                                // call throws.
                                SettingsManager.setLastDismissedUpdateVersion(latest)
                                onDismiss()
                            }
                        },
                        content = `ComposableSingletons$UpdateDialogKt`.laterButtonContent
                    )
                }
            }
        }
    )
}
