/*
 * Shows a voice pack's description, then, checked in order, a live percentage while
 * TtsModelDownloader marks the pack as downloading, a Downloaded label once its files are found,
 * or a button that starts the download. Both downloader flows are maps keyed by pack id.
 */
package com.garnonex.pitcrewhub

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The chosen pack's description, and its download with progress until its files are in the models folder. */
@Composable
internal fun VoicePackDownloadRow(pack: TtsVoicePack) {
    // Downloads launched in this scope are cancelled if the row leaves composition.
    val scope = rememberCoroutineScope()
    val downloading by TtsModelDownloader.isDownloadingFlow.collectAsState()
    val progress by TtsModelDownloader.downloadProgressFlow.collectAsState()
    val isDownloading = downloading[pack.id] == true
    // Keyed on isDownloading, so the file check reruns when a download starts or ends.
    val downloaded = remember(pack, isDownloading) { TtsModelDownloader.isModelDownloaded(pack) }
    Text(pack.description, color = Color.Gray, fontSize = 13.sp)
    when {
        // A missing entry counts as 0, and 0.456 shows as 45%.
        isDownloading -> Text("Downloading... ${((progress[pack.id] ?: 0f) * 100).toInt()}%", color = Color.White, fontSize = 13.sp)
        downloaded -> Text("Downloaded", color = Color(0xFF22C55E), fontSize = 13.sp)
        else -> OutlinedButton(colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF38BDF8)), onClick = { scope.launch { TtsModelDownloader.downloadModel(pack) } }) {
            Text("Download voice pack", color = Color.White)
        }
    }
}
