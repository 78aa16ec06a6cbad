/*
 * Requests the live leaderboard page at startPage plus offset, for example 2 + 1 gives page 3.
 */
package com.garnonex.pitcrewhub.auth

internal suspend fun fetchLeaderboardPage2(
    service: SonyAuthService,
    boardId: String,
    startPage: Int,
    offset: Int
) = service.fetchLiveLeaderboard(boardId, startPage + offset, false)
