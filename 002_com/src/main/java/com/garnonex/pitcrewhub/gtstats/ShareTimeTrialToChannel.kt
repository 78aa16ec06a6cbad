package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.discord.DiscordShareApiClient
import com.garnonex.pitcrewhub.discord.ShareTimeTrialPayload
import com.garnonex.pitcrewhub.discord.ShareTtDriverEntry

/** Share time trial to channel. */
private suspend fun shareTimeTrialToChannel(
    channelId: String,
    event: TimeTrialSpec,
    top10: List<ShareTtDriverEntry>,
    selectedEntry: ShareTtDriverEntry,
    onComplete: (Boolean) -> Unit
) {
    // The event spec supplies the title, track and medal targets, so the post shows them as passed
    // in.
    val payload = ShareTimeTrialPayload(
        channelId = channelId,
        title = event.title,
        trackName = event.trackName,
        top10 = top10,
        selectedEntry = selectedEntry,
        goldTarget = event.goldTarget,
        silverTarget = event.silverTarget,
        bronzeTarget = event.bronzeTarget
    )
    val success = DiscordShareApiClient.shareTimeTrial(payload)
    // The callback gets only the share call's success flag, once it has returned.
    onComplete(success)
}
