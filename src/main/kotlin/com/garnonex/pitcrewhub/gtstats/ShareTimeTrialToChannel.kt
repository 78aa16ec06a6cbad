/*
 * Builds a share payload from the event's title, track name and gold, silver and bronze targets
 * plus the given driver entries. It posts the payload through DiscordShareApiClient and reports
 * the outcome through onComplete.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.discord.DiscordShareApiClient
import com.garnonex.pitcrewhub.discord.ShareTimeTrialPayload
import com.garnonex.pitcrewhub.discord.ShareTtDriverEntry

/** Share time trial to channel. */
internal suspend fun shareTimeTrialToChannel(
    channelId: String,
    event: TimeTrialSpec,
    top10: List<ShareTtDriverEntry>,
    selectedEntry: ShareTtDriverEntry,
    onComplete: (Boolean) -> Unit
) {
    val payload = ShareTimeTrialPayload(
        channelId = channelId,
        eventName = event.title,
        trackName = event.trackName,
        top10List = top10,
        selectedDriver = selectedEntry,
        goldTarget = event.goldTarget,
        silverTarget = event.silverTarget,
        bronzeTarget = event.bronzeTarget
    )
    // If shareTimeTrial throws, onComplete is never called, so callers waiting on it get no
    // result.
    val success = DiscordShareApiClient.shareTimeTrial(payload)
    onComplete(success)
}
