/*
 * Turns the player's active event rankings into a Discord share payload under the given nickname,
 * posts it, and passes the Boolean result to onStateChange. The ranking list is read once from its
 * Compose state, and each entry becomes one item in the same order.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.discord.DiscordShareApiClient
import com.garnonex.pitcrewhub.discord.ShareActiveEventItem
import com.garnonex.pitcrewhub.discord.ShareActiveEventsPayload

suspend fun shareGtActiveEvents(
    discordChannelId: String,
    finalNickname: String,
    onStateChange: (Boolean) -> Unit,
    userActiveRanks: MutableState<List<UserActiveEventRank>>
) {
    // Each rank is copied field by field, and classification falls back to tierBadge when it is
    // blank. An empty list still yields a payload with no events, and that payload is sent.
    val payloadItems = userActiveRanks.value.map { rank ->
        ShareActiveEventItem(
            eventTitle = rank.eventTitle,
            eventType = rank.eventType,
            trackName = rank.trackName,
            carName = rank.carName,
            timeStr = rank.bestTimeStr,
            rank = rank.rank,
            deltaToP1 = rank.deltaToP1,
            percentage = rank.percentageToP1,
            classification = rank.classification.ifBlank { rank.tierBadge },
            p1DriverName = rank.p1DriverName,
            p1Nationality = rank.p1Nationality,
            p1TimeStr = rank.p1TimeStr,
            p1CarName = rank.p1CarName
        )
    }

    val payload = ShareActiveEventsPayload(
        channelId = discordChannelId,
        driverNickname = finalNickname,
        events = payloadItems
    )

    // The result reaches onStateChange only after the suspend call completes.
    val result = DiscordShareApiClient.shareActiveEvents(payload)
    onStateChange(result)
}
