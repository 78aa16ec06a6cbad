/*
 * Passes a chosen guild and channel, both IDs and names, straight to SettingsManager to be
 * recorded as a share target.
 */
package com.garnonex.pitcrewhub.discord

import com.garnonex.pitcrewhub.SettingsManager

internal suspend fun recordDiscordShareTarget(
    guildIdToRecord: String,
    guildNameToRecord: String,
    channelIdToShare: String,
    channelNameToRecord: String
) {
    SettingsManager.recordDiscordShareTarget(
        guildIdToRecord,
        guildNameToRecord,
        channelIdToShare,
        channelNameToRecord
    )
}
