/*
 * Requests the live leaderboard page at startPage plus offset, for example 4 + 2 gives page 6.
 */
package com.garnonex.pitcrewhub.auth

internal suspend fun fetchLeaderboardPage3(
    service: SonyAuthService,
    boardId: String,
    startPage: Int,
    offset: Int
) = service.fetchLiveLeaderboard(boardId, startPage + offset, false)
