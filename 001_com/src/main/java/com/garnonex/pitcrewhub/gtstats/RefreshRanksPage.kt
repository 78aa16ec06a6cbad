/*
 * Forwards the caller's Compose state holders, the board id and the page number currently shown to
 * timeTrialsScreenLoadRanksPage, passing true as its final argument. Whatever happens inside, it
 * then sets isRefreshingDelegate back to false.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState

import com.garnonex.pitcrewhub.auth.SonyAuthService

import kotlinx.coroutines.CoroutineScope

// Reloads the current ranks page of the board, always clearing the refreshing flag afterwards.
internal fun refreshRanksPage(
    boardId: String,
    currentRanksPageDelegate: MutableState<Int>,
    coroutineScope: CoroutineScope,
    sonyAuthService: SonyAuthService,
    timeTrialsDelegate: MutableState<List<TimeTrialSpec>>,
    selectedTtIdDelegate: MutableState<String>,
    isFromCacheDelegate: MutableState<Boolean>,
    cacheSourceLabelDelegate: MutableState<String>,
    cacheTimestampDelegate: MutableState<Long?>,
    isFetchingPageDelegate: MutableState<Boolean>,
    topScoreValueDelegate: MutableState<Long?>,
    cachedTop10Delegate: MutableState<List<TimeTrialLeaderboardEntry>>,
    refreshNoticeMessageDelegate: MutableState<String?>,
    refreshErrorMessageDelegate: MutableState<String?>,
    isRefreshingDelegate: MutableState<Boolean>
) {
    // The finally block runs even when the loader throws, so a failed reload cannot leave the
    // refreshing flag stuck at true. The exception still reaches the caller.
    try {
        // A blank or empty board id skips the load entirely, but the flag is still cleared.
        if (boardId.isNotBlank()) {
            // The page index is read from its state once, at call time, so the reload targets
            // whichever page is displayed right now.
            timeTrialsScreenLoadRanksPage(
                coroutineScope,
                sonyAuthService,
                timeTrialsDelegate,
                selectedTtIdDelegate,
                isFromCacheDelegate,
                cacheSourceLabelDelegate,
                cacheTimestampDelegate,
                isFetchingPageDelegate,
                topScoreValueDelegate,
                cachedTop10Delegate,
                refreshNoticeMessageDelegate,
                refreshErrorMessageDelegate,
                boardId,
                currentRanksPageDelegate.value,
                true
            )
        }
    } finally {
        isRefreshingDelegate.value = false
    }
}
