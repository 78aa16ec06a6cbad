/*
 * Shows a card with the installed version and the outcome of an update check, and decides whether
 * a found update is handed to the caller. The check lambda calls
 * UpdateCheckerService.checkForUpdates with AboutMetadata.SEMANTIC_VERSION and writes the outcome
 * into statusText. For an available update it asks shouldOfferUpdate, which compares the
 * platform's latest version with the version SettingsManager saved as last dismissed. The check
 * runs once when the card enters composition with askedByUser false, and again from the button
 * with true, so only the automatic run respects an earlier "Later".
 */
package com.garnonex.pitcrewhub.update.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.about.model.AboutMetadata
import com.garnonex.pitcrewhub.update.model.AppVersionInfo
import com.garnonex.pitcrewhub.update.service.UpdateCheckResult
import com.garnonex.pitcrewhub.update.service.UpdateCheckerService
import kotlinx.coroutines.launch

/**
 * Whether to offer [result]'s update: always when the user asked or the update is mandatory,
 * otherwise only if the user has not already chosen "Later" for that version.
 */
internal fun shouldOfferUpdate(result: UpdateCheckResult.UpdateAvailable, askedByUser: Boolean): Boolean =
    askedByUser || result.isMandatory ||
        SettingsManager.getLastDismissedUpdateVersion() != UpdateCheckerService.getPlatformLatestVersion(result.info)

/**
 * The installed version and the result of the update check, which runs when the card is shown and
 * again on "Check for Updates". An update to offer goes to [onUpdateAvailable].
 */
@Composable
fun UpdateCheckCard(onUpdateAvailable: (AppVersionInfo, Boolean) -> Unit) {
    // This scope belongs to the card's composition, so a check started from the button is
    // cancelled if the card leaves the screen.
    val coroutineScope = rememberCoroutineScope()
    // While true the button is disabled, so neither the automatic run nor a click can start a
    // second check that overlaps it.
    var isChecking by remember { mutableStateOf(false) }
    var statusText by remember { mutableStateOf("") }
    // askedByUser is true only for the button's run, which lets shouldOfferUpdate offer a version
    // the user already dismissed.
    val check: suspend (Boolean) -> Unit = { askedByUser ->
        isChecking = true
        statusText = "Checking for updates..."
        when (val result = UpdateCheckerService.checkForUpdates(AboutMetadata.SEMANTIC_VERSION)) {
            is UpdateCheckResult.UpdateAvailable -> {
                // The status names the platform's latest version, for example "Version v4.2.0 is
                // available (required)" for a mandatory update. It is set even when the offer
                // itself is held back.
                statusText = "Version v${UpdateCheckerService.getPlatformLatestVersion(result.info)} is available" +
                    if (result.isMandatory) " (required)" else ""
                if (shouldOfferUpdate(result, askedByUser)) onUpdateAvailable(result.info, result.isMandatory)
            }
            UpdateCheckResult.UpToDate -> statusText = "You have the latest version."
            is UpdateCheckResult.Error -> statusText = "Update check failed: ${result.message}"
        }
        isChecking = false
    }
    // Keyed on Unit, so the check runs once each time the card enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { check(false) }

    Box(
        modifier = Modifier.fillMaxWidth().background(Color(0xFF1E293B), RoundedCornerShape(12.dp)).border(1.dp, Color(0xFF334155), RoundedCornerShape(12.dp)).padding(16.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("🔄 App Version", fontSize = 18.sp, color = Color.White, fontWeight = FontWeight.Bold)
            Text("Installed: ${AboutMetadata.APP_VERSION}", fontSize = 14.sp, color = Color.White)
            // Empty until the first check starts, then it shows the checking message and finally
            // one of the three outcomes.
            Text(statusText, fontSize = 13.sp, color = Color(0xFF94A3B8))
            Button(
                onClick = { coroutineScope.launch { check(true) } },
                enabled = !isChecking,
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF334155), contentColor = Color.White)
            ) {
                Text("Check for Updates", fontWeight = FontWeight.Medium)
            }
        }
    }
}
