/*
 * Renders the time trials screen and drives its loading. A first effect loads the running trials,
 * live or else from the cached manifest, and selects the first one. A second effect, keyed on the
 * selected trial id, loads page 0 of that trial's board through loadRanksPage, which writes the
 * page into the trial's leaderboard inside timeTrials. Paging, the rank or name search and row
 * taps all share the same state holders, with pendingDriverRankToSelect marking the highlighted
 * row. Refresh goes through GtSportRateLimiter and refreshRanksPage, and the share dialog builds
 * its top 10 and one picked entry from that same state.
 */
package com.garnonex.pitcrewhub.gtstats

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.discord.DiscordShareDialog
import kotlinx.coroutines.launch

private typealias TrialUi = `ComposableSingletons$TimeTrialsScreenKt`

/**
 * The time trials running now, with each one's car, tyres, BoP, expiry and targets, and its board
 * page by page (refreshes limited by GtSportRateLimiter), search by name or rank, and the share.
 */
@Composable
fun TimeTrialsScreen(
    authService: SonyAuthService,
    onBackPressed: () -> Unit,
    onNavigateToTelemetry: () -> Unit,
    onNavigateToSavedLaps: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onOpenDrawer: () -> Unit,
    onStartLogin: () -> Unit,
    isProUser: Boolean,
    onNavigateToProScreen: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val timeTrials = remember { mutableStateOf<List<TimeTrialSpec>>(emptyList()) }
    val selectedTtId = remember { mutableStateOf("") }
    val pendingDriverRankToSelect = remember { mutableStateOf<Int?>(null) }
    val isFromCache = remember { mutableStateOf(false) }
    val cacheSourceLabel = remember { mutableStateOf<String?>(null) }
    val cacheTimestamp = remember { mutableStateOf<Long?>(null) }
    val isFetchingPage = remember { mutableStateOf(false) }
    val topScoreValue = remember { mutableStateOf<Long?>(null) }
    val cachedTop10 = remember { mutableStateOf<List<TimeTrialLeaderboardEntry>?>(null) }
    val refreshNoticeMessage = remember { mutableStateOf<String?>(null) }
    val refreshErrorMessage = remember { mutableStateOf<String?>(null) }
    val isRefreshing = remember { mutableStateOf(false) }
    val currentRanksPage = remember { mutableStateOf(0) }
    val isLoading = remember { mutableStateOf(true) }
    val nameQuery = remember { mutableStateOf("") }
    val rankQuery = remember { mutableStateOf("") }
    val showShare = remember { mutableStateOf(false) }
    // Collected as Compose state, so the refresh button's label and enabled flag recompose as the
    // limiter's cooldown and click count change.
    val rateLimit = GtSportRateLimiter.state.collectAsState().value

    // Recomputed on each recomposition from the current list and id. It is null until the trials
    // load, or when the id matches no trial.
    val tt = timeTrials.value.firstOrNull { it.id == selectedTtId.value }
    // Each call starts its own coroutine, using the board id from the tt of the composition that
    // built this lambda. The page number is stored only after loadRanksPage returns, so the page
    // label changes when the data arrives. The trailing Unit makes the lambda return Unit instead
    // of the launched Job.
    val loadPage = { page: Int ->
        scope.launch {
            // With no trial selected nothing loads and currentRanksPage stays unchanged.
            val board = tt?.boardId ?: return@launch
            loadRanksPage(
                scope, authService, timeTrials, selectedTtId, pendingDriverRankToSelect, isFromCache, cacheSourceLabel,
                cacheTimestamp, isFetchingPage, topScoreValue, cachedTop10, refreshNoticeMessage, refreshErrorMessage,
                board, page, false
            )
            currentRanksPage.value = page
        }
        Unit
    }

    LaunchedEffect(Unit) {
        // Trials load only when there is a session token or a cached manifest, expired or not.
        // Otherwise the list stays empty and the no-data item shows.
        if (authService.getAccessToken() != null || GtSportCacheManager.loadTimeTrialsManifest(allowExpired = true) != null) {
            // Any exception from the live read falls back to the cached manifest, expired or not.
            // The filter then drops expired trials on both paths.
            timeTrials.value = try {
                activeTimeTrials(authService)
            } catch (e: Exception) {
                GtSportCacheManager.loadTimeTrialsManifest(allowExpired = true)?.events ?: emptyList()
            }.filter { !isTimeTrialExpired(it) }
            // Selecting the first trial starts the effect keyed on the id. With no trials the id
            // is blank, and that effect loads nothing.
            selectedTtId.value = timeTrials.value.firstOrNull()?.id ?: ""
        }
        // Runs on every path, so the spinner stops even when nothing was loaded.
        isLoading.value = false
    }
    // Restarts whenever the selected id changes, including the first selection made above.
    LaunchedEffect(selectedTtId.value) {
        if (selectedTtId.value.isNotBlank()) {
            // Clearing the top score makes the targets line fall back to the trial's fixed targets
            // until page 0 of the new board sets it again.
            topScoreValue.value = null
            loadPage(0)
        }
    }

    Scaffold(
        topBar = { GtSportTopBar("TIME TRIALS", onOpenDrawer, onBackPressed, onNavigateToProfile) },
        containerColor = Color(0xFF0F172A)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                timeTrials.value.forEach { t ->
                    FilterChip(selected = t.id == selectedTtId.value, onClick = { selectedTtId.value = t.id }, label = { Text(t.title) })
                }
                OutlinedButton(onClick = onStartLogin, content = TrialUi.addDriverButtonContent)
                // Share is offered only while a trial is selected, since the dialog needs its
                // board.
                if (tt != null) OutlinedButton(onClick = { showShare.value = true }, content = TrialUi.shareButtonContent)
            }
            (refreshErrorMessage.value ?: refreshNoticeMessage.value)?.let { text ->
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0x3338BDF8), RoundedCornerShape(8.dp)).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text, color = Color(0xFF7DD3FC), modifier = Modifier.weight(1f))
                    // Dismiss clears both messages. The error is shown in preference to the
                    // notice, so clearing only the error would reveal a notice hidden behind it.
                    TextButton(onClick = { refreshErrorMessage.value = null; refreshNoticeMessage.value = null }, content = TrialUi.blueDismissButtonContent)
                }
            }
            if (tt != null) {
                Text(
                    "${tt.trackName} · ${tt.carRestriction} · ${tt.category} · Tyres: ${tt.tiresAllowed} · BoP ${tt.bop} · ${tt.expiryDate}",
                    color = Color(0xFF9EAFC9), fontSize = 13.sp
                )
                // 0 until page 0 of the selected board has set a top score.
                val p1 = topScoreValue.value ?: 0L
                // The medal targets are 103%, 105% and 110% of P1. Example: P1 at 100,000 ms gives
                // 103,000, 105,000 and 110,000 ms. Without a P1 time the trial's own target texts
                // show, and the cache label is left out.
                Text(
                    if (p1 > 0L) "Gold ${formatScoreMs((p1 * 1.03).toLong())} · Silver ${formatScoreMs((p1 * 1.05).toLong())} · Bronze ${formatScoreMs((p1 * 1.10).toLong())} · ${cacheSourceLabel.value ?: ""}"
                    else "${tt.goldTarget} · ${tt.silverTarget} · ${tt.bronzeTarget}",
                    color = Color(0xFFFACC15), fontSize = 12.sp
                )
                LeaderboardSearchRow(nameQuery, rankQuery, TrialUi.driverNamePlaceholder, TrialUi.rankPlaceholder, TrialUi.goButtonContent) {
                    scope.launch {
                        // A positive rank takes precedence over the name. A rank of 0, a negative
                        // number or non-numeric text falls through to the name search.
                        val rank = rankQuery.value.toIntOrNull()
                        // The page size is the entry count of cached page 0, expired or not, and
                        // at least 1. Without that cache it is 1, so the page index equals rank −
                        // 1.
                        val pageSize = GtSportCacheManager.loadTimeTrialRanks(tt.boardId, 0, true)?.entries?.size?.coerceAtLeast(1) ?: 1
                        val found = when {
                            rank != null && rank > 0 -> rank
                            // The cached board is searched first. Only if it has no match are the
                            // live board's rows searched, comparing nickname or online id without
                            // regard to case.
                            nameQuery.value.isNotBlank() -> GtSportCacheManager.findUserInTimeTrialRanks(tt.boardId, setOf(nameQuery.value.trim()))?.rank
                                ?: authService.resolveLiveLeaderboard(tt.boardId)?.firstOrNull {
                                    it.user?.nick_name.equals(nameQuery.value.trim(), true) || it.user?.np_online_id.equals(nameQuery.value.trim(), true)
                                }?.display_rank
                            else -> null
                        }
                        if (found == null) refreshNoticeMessage.value = "No driver found." else {
                            // Set before the page loads, so loadRanksPage finds the rank and keeps
                            // it highlighted. If the page lacks that rank, loadRanksPage clears
                            // it.
                            pendingDriverRankToSelect.value = found
                            // Pages count from 0. Example: rank 57 with 50 per page gives (57 − 1)
                            // / 50 = 1, which is the second page.
                            loadPage((found - 1) / pageSize)
                        }
                    }
                }
            }
            // Taking the remaining height keeps the paging row at the bottom of the column.
            Box(modifier = Modifier.weight(1f)) {
                LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The no-data item appears only once loading has finished without a selected
                    // trial.
                    if (tt == null && !isLoading.value) item(content = TrialUi.noDataItem)
                    items(tt?.leaderboard ?: emptyList()) { e ->
                        LeaderboardRow(e.rank, e.nickname, e.npOnlineId, e.countryCode, e.timeStr, e.gapStr, e.carName, e.rank == pendingDriverRankToSelect.value) {
                            // A tap marks the row, and it also becomes the entry the share dialog
                            // picks.
                            pendingDriverRankToSelect.value = e.rank
                        }
                    }
                }
                // The spinner is drawn over the list, so any rows already loaded stay visible
                // while a page loads.
                if (isLoading.value || isFetchingPage.value) CircularProgressIndicator(color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
            if (tt != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Disabled on the first page, so the page index never goes below 0.
                    TextButton(enabled = currentRanksPage.value > 0, onClick = { loadPage(currentRanksPage.value - 1) }) { Text("< Prev") }
                    Text("Page ${currentRanksPage.value + 1}", color = Color.White)
                    // Stays enabled while the current page has rows. Landing on an empty page past
                    // the end disables it, and Prev leads back.
                    TextButton(enabled = tt.leaderboard.isNotEmpty(), onClick = { loadPage(currentRanksPage.value + 1) }) { Text("Next >") }
                    // Two gates: the button is disabled while the limiter reports a limit or a
                    // refresh is running, and tryAcquire must also grant a click. When tryAcquire
                    // refuses, the tap does nothing.
                    TextButton(enabled = !rateLimit.isLimited && !isRefreshing.value, onClick = {
                        if (GtSportRateLimiter.tryAcquire()) {
                            // Set before the coroutine starts, so a second tap before it runs
                            // finds the button disabled. isRefreshing is then handed on to
                            // refreshRanksPage.
                            isRefreshing.value = true
                            scope.launch {
                                refreshRanksPage(
                                    tt.boardId, currentRanksPage, scope, authService, timeTrials, selectedTtId, pendingDriverRankToSelect,
                                    isFromCache, cacheSourceLabel, cacheTimestamp, isFetchingPage, topScoreValue, cachedTop10,
                                    refreshNoticeMessage, refreshErrorMessage, isRefreshing
                                )
                            }
                        }
                    }) {
                        Text(if (rateLimit.isLimited) "Refresh in ${rateLimit.remainingCooldownSeconds}s" else "Refresh (${rateLimit.availableClicks}/${rateLimit.maxClicks})")
                    }
                }
            }
        }
    }

    // Needs a selected trial as well as the flag, since the dialog's title and the share both come
    // from it.
    if (showShare.value && tt != null) {
        DiscordShareDialog(
            title = "Share ${tt.title} to Discord",
            onDismissRequest = { showShare.value = false },
            onConfirmShare = { channelId, onResult ->
                scope.launch {
                    // The page-0 snapshot is preferred, so the share carries the real top 10 even
                    // while a later page is on screen. Without it, the first 10 rows of the
                    // current page are used.
                    val top10 = (cachedTop10.value ?: tt.leaderboard.take(10)).map {
                        shareEntry(it.rank, it.nickname, it.timeStr, it.gapStr, it.carName, it.percentageStr, it.classification)
                    }
                    // Picks the marked row if it is on the current page, else the first of the top
                    // 10, else a placeholder entry with rank 0.
                    val pick = tt.leaderboard.firstOrNull { it.rank == pendingDriverRankToSelect.value }
                        ?.let { shareEntry(it.rank, it.nickname, it.timeStr, it.gapStr, it.carName, it.percentageStr, it.classification) }
                        ?: top10.firstOrNull() ?: shareEntry(0, "-", "-", "", "", "", "")
                    shareTimeTrialToChannel(channelId, tt, top10, pick, onResult)
                }
            }
        )
    }
}
