/*
 * Packs the event's title, track and gold, silver and bronze targets with the given driver entries
 * into one payload. It sends the payload through DiscordShareApiClient and passes the boolean
 * result to onComplete.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.discord.DiscordShareApiClient
import com.garnonex.pitcrewhub.discord.ShareTimeTrialPayload
import com.garnonex.pitcrewhub.discord.ShareTtDriverEntry

internal suspend fun sendTimeTrialShare(
    channelId: String,
    event: TimeTrialSpec,
    top10: List<ShareTtDriverEntry>,
    selectedEntry: ShareTtDriverEntry,
    onComplete: (Boolean) -> Unit
) {
    val payload = ShareTimeTrialPayload(
        channelId,
        event.title,
        event.trackName,
        top10,
        selectedEntry,
        event.goldTarget,
        event.silverTarget,
        event.bronzeTarget
    )
    val success = DiscordShareApiClient.shareTimeTrial(payload)
    // If shareTimeTrial throws, this line is never reached and the callback is not invoked.
    onComplete(success)
}
