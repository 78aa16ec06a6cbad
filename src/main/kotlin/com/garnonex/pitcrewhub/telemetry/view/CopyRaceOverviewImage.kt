/*
 * Renders the race overview payload to a PNG, tries to put it on the clipboard, and shows a status
 * message in copyImageFeedback for 2.5 seconds before clearing it.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.discord.ShareRaceOverviewPayload
import com.garnonex.pitcrewhub.telemetry.view.stint.RaceOverviewImageExporter
import kotlinx.coroutines.delay

internal suspend fun copyRaceOverviewImage(
    buildRaceOverviewPayload: suspend (String) -> ShareRaceOverviewPayload,
    copyImageFeedback: MutableState<String?>
) {
    val payload = buildRaceOverviewPayload("")
    val imageBytes = RaceOverviewImageExporter.exportRaceOverviewToPng(payload)
    // Short-circuit: the clipboard is only tried when export returned bytes, so a null export or a
    // failed copy both show the unavailable message.
    val copied = imageBytes != null && RaceOverviewImageExporter.copyImageToClipboard(imageBytes)
    copyImageFeedback.value = if (copied) "Copied Image!" else "Copy unavailable"
    // Clearing to null afterwards hides the message.
    delay(2500)
    copyImageFeedback.value = null
}
