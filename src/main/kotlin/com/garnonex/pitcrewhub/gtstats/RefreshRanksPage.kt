/*
 * Reloads the ranks page the user is currently on by handing every piece of screen state to
 * loadRanksPage with isRefresh set to true. The refresh flag is cleared once the reload ends,
 * whatever the outcome. currentRanksPage is only read here, and isRefreshing is not passed on.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.auth.SonyAuthService
import kotlinx.coroutines.CoroutineScope

internal suspend fun refreshRanksPage(
    boardId: String,
    currentRanksPage: MutableState<Int>,
    coroutineScope: CoroutineScope,
    sonyAuthService: SonyAuthService,
    timeTrials: MutableState<List<TimeTrialSpec>>,
    selectedTtId: MutableState<String>,
    pendingDriverRankToSelect: MutableState<Int?>,
    isFromCache: MutableState<Boolean>,
    cacheSourceLabel: MutableState<String?>,
    cacheTimestamp: MutableState<Long?>,
    isFetchingPage: MutableState<Boolean>,
    topScoreValue: MutableState<Long?>,
    cachedTop10: MutableState<List<TimeTrialLeaderboardEntry>?>,
    refreshNoticeMessage: MutableState<String?>,
    refreshErrorMessage: MutableState<String?>,
    isRefreshing: MutableState<Boolean>
) {
    try {
        // A blank board id returns at once, but the finally block still runs, so the refresh flag
        // is cleared.
        if (boardId.isBlank()) return
        // The page number is read once, at call time.
        loadRanksPage(
            coroutineScope = coroutineScope,
            sonyAuthService = sonyAuthService,
            timeTrials = timeTrials,
            selectedTtId = selectedTtId,
            pendingDriverRankToSelect = pendingDriverRankToSelect,
            isFromCache = isFromCache,
            cacheSourceLabel = cacheSourceLabel,
            cacheTimestamp = cacheTimestamp,
            isFetchingPage = isFetchingPage,
            topScoreValue = topScoreValue,
            cachedTop10 = cachedTop10,
            refreshNoticeMessage = refreshNoticeMessage,
            refreshErrorMessage = refreshErrorMessage,
            boardId = boardId,
            page = currentRanksPage.value,
            isRefresh = true
        )
    } finally {
        // Being in finally, the flag is reset on success, early return, a thrown exception or
        // coroutine cancellation.
        isRefreshing.value = false
    }
}
