/*
 * Builds the race overview payload for the given channel and posts it through
 * DiscordShareApiClient. A PNG render is attached only when the IMAGE_ONLY format is selected, and
 * onComplete receives the client's success flag.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.discord.DiscordShareApiClient
import com.garnonex.pitcrewhub.discord.ShareRaceOverviewPayload
import com.garnonex.pitcrewhub.telemetry.view.stint.RaceOverviewImageExporter

internal suspend fun shareRaceOverviewToDiscord(
    buildRaceOverviewPayload: suspend (String) -> ShareRaceOverviewPayload,
    channelId: String,
    onComplete: (Boolean) -> Unit,
    raceShareFormat: MutableState<RaceShareFormat>,
) {
    val payload = buildRaceOverviewPayload(channelId)
    // Any other format sends null image bytes.
    val imageBytes = if (raceShareFormat.value == RaceShareFormat.IMAGE_ONLY) {
        RaceOverviewImageExporter.exportRaceOverviewToPng(payload)
    } else {
        null
    }
    val success = DiscordShareApiClient.shareRaceOverview(payload, imageBytes)
    onComplete(success)
}
