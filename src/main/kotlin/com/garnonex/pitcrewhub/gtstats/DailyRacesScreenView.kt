/*
 * Loads the daily races and their leaderboards and shows them on a Compose screen with paging,
 * search and Discord shares. loadDailyRanksPage sits between the screen and the cache: it returns
 * a cached board page or fetches the live one, turns the rows into entries using the P1 time and
 * the car table, stores the page with its medal targets and reads it back. findDailyRacePageByName
 * walks pages through that same function, so a search reuses cached pages. DailyRacesScreen keeps
 * its state in remembered values; one effect loads the race lists once, a second reloads page 0
 * whenever the selected board changes, and every page load goes through the loadPage lambda. The
 * Share, Battle and Future Races dialogs read the page already on screen, falling back to cached
 * page 0 or the race's own targets.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.discord.DiscordShareApiClient
import com.garnonex.pitcrewhub.discord.DiscordShareDialog
import com.garnonex.pitcrewhub.discord.ShareBattlePayload
import com.garnonex.pitcrewhub.discord.ShareFutureDailyRaceEntry
import com.garnonex.pitcrewhub.discord.ShareFutureDailyRacesPayload
import com.garnonex.pitcrewhub.discord.ShareMetaCarsPayload
import com.garnonex.pitcrewhub.discord.ShareTimeTrialPayload
import kotlinx.coroutines.launch

private typealias DailyUi = `ComposableSingletons$DailyRacesScreenKt`

/**
 * One page of a daily race's board: the cached page while fresh (a refresh skips it), else the
 * live one, cached with the gold, silver and bronze times (3, 5 and 10 % off P1); an older cached
 * page stands in when the game can't be read. Null when neither is there.
 */
internal suspend fun loadDailyRanksPage(
    sonyAuthService: SonyAuthService,
    race: DailyRaceSpec,
    page: Int,
    isRefresh: Boolean
): DailyRaceRanksCachePayload? {
    // Unless this is a refresh, a cached page found with the third argument false is returned at
    // once, so the network is reached only on a miss or a refresh.
    if (!isRefresh) GtSportCacheManager.loadDailyRaceRanks(race.boardId, page, false)?.let { return it }
    // A null live fetch falls back to the cache with the third argument true, which can itself be
    // null and so gives the null result.
    val rows = sonyAuthService.fetchLiveLeaderboard(race.boardId, page)
        ?: return GtSportCacheManager.loadDailyRaceRanks(race.boardId, page, true)
    // The P1 time comes from the first row on page 0, or 0 when that page is empty; on later pages
    // it is parsed from the first entry of cached page 0, and only when that is missing does
    // boardP1Ms supply it.
    val p1Ms = if (page == 0) rows.firstOrNull()?.score ?: 0L
    else GtSportCacheManager.loadDailyRaceRanks(race.boardId, 0, true)?.entries?.firstOrNull()?.let { parseLapTimeToMs(it.timeStr) }
        ?: boardP1Ms(sonyAuthService, race.boardId, page, rows)
    val carDao = getAppDatabase().carInfoDao()
    val entries = rows.map { it.toDailyRaceEntry(p1Ms, carDao) }
    // Each target is P1 times 1.03, 1.05 and 1.10. For example, a P1 of 90000 ms gives 92700,
    // 94500 and 99000 ms before formatting. With no P1 time (0), all three targets are empty
    // strings.
    val targets = listOf(1.03, 1.05, 1.10).map { if (p1Ms > 0L) formatScoreMs((p1Ms * it).toLong()) else "" }
    GtSportCacheManager.saveDailyRaceRanks(race.boardId, page, entries, targets[0], targets[1], targets[2])
    // The saved page is read back rather than built here, so a fresh load has the same shape as a
    // cache hit, timestamp included.
    return GtSportCacheManager.loadDailyRaceRanks(race.boardId, page, true)
}

/** The first page among the first 16 holding a driver whose nickname or online id contains the query. */
internal suspend fun findDailyRacePageByName(sonyAuthService: SonyAuthService, race: DailyRaceSpec, query: String): Pair<Int, Int>? {
    for (page in 0 until 16) {
        // A page that cannot be loaded ends the search with null instead of being skipped.
        val entries = loadDailyRanksPage(sonyAuthService, race, page, false)?.entries ?: return null
        // An empty page is taken as the end of the board.
        if (entries.isEmpty()) return null
        // Both fields are matched ignoring case; the result is the zero-based page and the rank of
        // the first match on it.
        entries.firstOrNull { it.nickname.contains(query, true) || it.npOnlineId.contains(query, true) }?.let { return page to it.rank }
    }
    return null
}

/**
 * This week's daily races A, B and C and the next week's, with each race's settings and its board
 * page by page, search by name or rank, and the Share, Battle, meta cars and Future Races shares.
 */
@Composable
fun DailyRacesScreen(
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
    val activeRaces = remember { mutableStateOf<List<DailyRaceSpec>>(emptyList()) }
    val futureRaces = remember { mutableStateOf<List<DailyRaceSpec>>(emptyList()) }
    // selected indexes activeRaces; page is zero-based and shown as page + 1.
    val selected = remember { mutableStateOf(0) }
    val page = remember { mutableStateOf(0) }
    val ranks = remember { mutableStateOf<DailyRaceRanksCachePayload?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val notice = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val nameQuery = remember { mutableStateOf("") }
    val rankQuery = remember { mutableStateOf("") }
    // highlightedRank is set by a search or a row tap; battlePick is only set by a row tap and
    // feeds the Share and Battle dialogs.
    val highlightedRank = remember { mutableStateOf<Int?>(null) }
    val battlePick = remember { mutableStateOf<DailyRaceLeaderboardEntry?>(null) }
    val showShare = remember { mutableStateOf(false) }
    val shareMetaCars = remember { mutableStateOf(false) }
    val showBattle = remember { mutableStateOf(false) }
    val showFuture = remember { mutableStateOf(false) }
    val showFutureShare = remember { mutableStateOf(false) }

    // Null until the race list has loaded, and also when selected falls outside the list.
    val race = activeRaces.value.getOrNull(selected.value)
    // The lambda captures the race of the current composition. The page number is updated after
    // the load finishes, even when the load gives null, and the trailing Unit makes the lambda
    // return Unit rather than the Job, so it fits onClick handlers.
    val loadPage = { target: Int, refresh: Boolean ->
        scope.launch {
            val r = race ?: return@launch
            isLoading.value = true
            ranks.value = loadDailyRanksPage(authService, r, target, refresh)
            page.value = target
            if (ranks.value == null) error.value = "The leaderboard could not be loaded. Check your game session."
            isLoading.value = false
        }
        Unit
    }

    // With no access token and no cached manifest there is nothing to show, so the spinner stops
    // and both lists stay empty, which brings up the no-data item.
    LaunchedEffect(Unit) {
        if (authService.getAccessToken() == null && GtSportCacheManager.loadDailyRacesManifest(allowExpired = true) == null) {
            isLoading.value = false
            return@LaunchedEffect
        }
        // Any exception from activeDailyRaces falls back to the cached manifest, expired or not,
        // and then to two empty lists.
        val (active, future) = try {
            activeDailyRaces(authService)
        } catch (e: Exception) {
            GtSportCacheManager.loadDailyRacesManifest(allowExpired = true)?.let { it.active to it.future } ?: (emptyList<DailyRaceSpec>() to emptyList())
        }
        activeRaces.value = active
        futureRaces.value = future
        isLoading.value = false
    }
    // Keyed on the board id, so choosing another race clears the highlight and the battle pick and
    // loads that board's page 0, cache first.
    LaunchedEffect(race?.boardId) {
        if (race != null) {
            highlightedRank.value = null
            battlePick.value = null
            loadPage(0, false)
        }
    }

    Scaffold(
        topBar = { GtSportTopBar("DAILY RACES", onOpenDrawer, onBackPressed, onNavigateToProfile) },
        containerColor = Color(0xFF0F172A)
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                activeRaces.value.forEachIndexed { i, r ->
                    FilterChip(selected = i == selected.value, onClick = { selected.value = i }, label = { Text(r.title) })
                }
                OutlinedButton(onClick = { showFuture.value = true }, content = DailyUi.futureRacesButtonContent)
                if (race != null) {
                    OutlinedButton(onClick = { showShare.value = true }, content = DailyUi.shareButtonContent)
                    // Non-pro users are sent to the pro screen instead of the battle dialog.
                    OutlinedButton(onClick = { if (isProUser) showBattle.value = true else onNavigateToProScreen() }, content = DailyUi.battleButtonContent)
                }
            }
            (error.value ?: notice.value)?.let { text ->
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0x33EF4444), RoundedCornerShape(8.dp)).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An error is shown in preference to a notice; dismissing clears both.
                    Text(text, color = Color(0xFFFCA5A5), modifier = Modifier.weight(1f))
                    TextButton(onClick = { error.value = null; notice.value = null }, content = DailyUi.redDismissButtonContent)
                }
            }
            if (race != null) {
                Text(
                    "${race.trackName} · ${race.laps} laps · ${race.category} · Tyres: ${race.requiredTyres} · Fuel ${race.fuelMultiplier} · Tyre wear ${race.tyreMultiplier} · ${race.startType} · ${race.dateRange}",
                    color = Color(0xFF9EAFC9), fontSize = 13.sp
                )
                // The medal targets and cache age come from the page now loaded, not from the
                // race.
                ranks.value?.let { r ->
                    Text(
                        "Gold ${r.goldTarget} · Silver ${r.silverTarget} · Bronze ${r.bronzeTarget} · ${GtSportCacheManager.formatCacheAge(r.timestamp)}",
                        color = Color(0xFFFACC15), fontSize = 12.sp
                    )
                }
                // A positive rank wins over a name when both fields are filled.
                LeaderboardSearchRow(nameQuery, rankQuery, DailyUi.driverNamePlaceholder, DailyUi.rankPlaceholder, DailyUi.goButtonContent) {
                    scope.launch {
                        val rank = rankQuery.value.toIntOrNull()
                        // The page size is the entry count of cached page 0, at least 1, and 1
                        // when page 0 is not cached. For example, a size of 20 and rank 45 give
                        // (45 - 1) / 20 = page 2, the third page.
                        val pageSize = GtSportCacheManager.loadDailyRaceRanks(race.boardId, 0, true)?.entries?.size?.coerceAtLeast(1) ?: 1
                        val found = when {
                            // A rank of 0 or below falls through to the name search.
                            rank != null && rank > 0 -> (rank - 1) / pageSize to rank
                            nameQuery.value.isNotBlank() -> findDailyRacePageByName(authService, race, nameQuery.value.trim())
                            else -> null
                        }
                        // A found result highlights the rank, then loads its page from the cache
                        // first.
                        if (found == null) notice.value = "No driver found." else {
                            highlightedRank.value = found.second
                            loadPage(found.first, false)
                        }
                    }
                }
            }
            Box(modifier = Modifier.weight(1f)) {
                LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The no-data item appears only once loading has finished with no race
                    // selected.
                    if (race == null && !isLoading.value) item(content = DailyUi.noDataItem)
                    // Tapping a row highlights it and makes it the pick used by Share and Battle.
                    items(ranks.value?.entries ?: emptyList()) { e ->
                        LeaderboardRow(e.rank, e.nickname, e.npOnlineId, e.countryCode, e.timeStr, e.gapStr, e.carName, e.rank == highlightedRank.value) {
                            highlightedRank.value = e.rank
                            battlePick.value = e
                        }
                    }
                }
                if (isLoading.value) CircularProgressIndicator(color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
            if (race != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Next stays enabled while the current page has entries, so moving past the
                    // last page loads an empty page, which then disables Next.
                    TextButton(enabled = page.value > 0, onClick = { loadPage(page.value - 1, false) }) { Text("< Prev") }
                    Text("Page ${page.value + 1}", color = Color.White)
                    TextButton(enabled = (ranks.value?.entries?.size ?: 0) > 0, onClick = { loadPage(page.value + 1, false) }) { Text("Next >") }
                    // Refresh reloads the current page with refresh true, bypassing the
                    // fresh-cache shortcut.
                    TextButton(onClick = { loadPage(page.value, true) }) { Text("Refresh") }
                }
            }
        }
    }

    // Cached page 0 is preferred so the top 10 is right even while another page is shown; the page
    // on screen is used only when page 0 is not cached.
    val shareTop10 = { (race?.let { GtSportCacheManager.loadDailyRaceRanks(it.boardId, 0, true) }?.entries ?: ranks.value?.entries).orEmpty().filter { it.rank <= 10 }.map { shareEntry(it.rank, it.nickname, it.timeStr, it.gapStr, it.carName, it.percentageStr, it.classification) } }
    if (showShare.value && race != null) {
        DiscordShareDialog(
            title = "Share ${race.title} to Discord",
            onDismissRequest = { showShare.value = false },
            optionsContent = {
                Column {
                    // Each option sets shareMetaCars, which chooses between the two share calls
                    // below.
                    listOf(false to "Top 10 and my pick", true to "Meta cars of this board").forEach { (meta, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = shareMetaCars.value == meta, onClick = { shareMetaCars.value = meta })
                            Text(label)
                        }
                    }
                }
            },
            onConfirmShare = { channelId, onResult ->
                scope.launch {
                    val r = ranks.value
                    val ok = if (shareMetaCars.value) {
                        // Meta cars are counted over cached page 0, or over the current page when
                        // page 0 is missing.
                        val (total, cars) = calculateTopMetaCars((GtSportCacheManager.loadDailyRaceRanks(race.boardId, 0, true)?.entries ?: r?.entries).orEmpty())
                        DiscordShareApiClient.shareMetaCars(ShareMetaCarsPayload(channelId, race.title, race.trackName, total, cars))
                    } else {
                        val top10 = shareTop10()
                        // The pick falls back to the leader of the top 10, and then to a
                        // placeholder entry with rank 0.
                        val pick = battlePick.value?.let { shareEntry(it.rank, it.nickname, it.timeStr, it.gapStr, it.carName, it.percentageStr, it.classification) }
                            ?: top10.firstOrNull() ?: shareEntry(0, "-", "-", "", "", "", "")
                        // Targets come from the loaded page when there is one, otherwise from the
                        // race.
                        DiscordShareApiClient.shareDailyRace(
                            ShareTimeTrialPayload(channelId, race.title, race.trackName, top10, pick, r?.goldTarget ?: race.goldTarget, r?.silverTarget ?: race.silverTarget, r?.bronzeTarget ?: race.bronzeTarget)
                        )
                    }
                    // The share call's result is passed back so the dialog can report success or
                    // failure.
                    onResult(ok)
                }
            }
        )
    }

    if (showBattle.value && race != null) {
        val entries = ranks.value?.entries.orEmpty()
        // Without a tapped driver the first entry of the current page is used.
        val a = battlePick.value ?: entries.firstOrNull()
        // The rival is the driver one rank ahead, else one rank behind, searched only on the
        // current page. For example, pick 21 on a page holding ranks 21 to 40 finds no rank 20
        // there, so rank 22 is used.
        val b = entries.firstOrNull { it.rank == (a?.rank ?: 0) - 1 } ?: entries.firstOrNull { it.rank == (a?.rank ?: 0) + 1 }
        // Being remembered inside this branch, the flag is dropped when the battle dialog closes.
        val shareBattle = remember { mutableStateOf(false) }
        AlertDialog(
            containerColor = Color(0xFF1E293B),
            titleContentColor = Color.White,
            textContentColor = Color.White,
            onDismissRequest = { showBattle.value = false },
            title = { Text("Racer Battle") },
            text = {
                Text(
                    if (a == null || b == null) "Pick a driver on the board first."
                    else "#${a.rank} ${a.nickname} ${a.timeStr} (${a.carName})\nvs\n#${b.rank} ${b.nickname} ${b.timeStr} (${b.carName})"
                )
            },
            confirmButton = {
                if (a != null && b != null) Button(onClick = { shareBattle.value = true }, content = DailyUi.shareDuelButtonContent)
            },
            dismissButton = { TextButton(onClick = { showBattle.value = false }, content = DailyUi.battleCloseButtonContent) }
        )
        if (shareBattle.value && a != null && b != null) {
            DiscordShareDialog(
                title = "Share Duel to Discord",
                onDismissRequest = { shareBattle.value = false },
                onConfirmShare = { channelId, onResult ->
                    scope.launch {
                        // For example, times that parse to 90500 and 91250 ms give a gap of 750
                        // ms, shown as 0.750 s.
                        val gapMs = kotlin.math.abs(parseLapTimeToMs(a.timeStr) - parseLapTimeToMs(b.timeStr))
                        // The driver with the lower rank number is named as the leader.
                        val tease = "${minOf(a, b, compareBy { it.rank }).nickname} leads by ${"%.3f".format(gapMs / 1000.0)} s"
                        val r = ranks.value
                        onResult(
                            DiscordShareApiClient.shareBattle(
                                ShareBattlePayload(
                                    channelId, race.title, race.trackName,
                                    shareEntry(a.rank, a.nickname, a.timeStr, a.gapStr, a.carName, a.percentageStr, a.classification),
                                    shareEntry(b.rank, b.nickname, b.timeStr, b.gapStr, b.carName, b.percentageStr, b.classification),
                                    tease, r?.goldTarget ?: race.goldTarget, r?.silverTarget ?: race.silverTarget, r?.bronzeTarget ?: race.bronzeTarget
                                )
                            )
                        )
                    }
                }
            )
        }
    }

    if (showFuture.value) {
        AlertDialog(
            containerColor = Color(0xFF1E293B),
            textContentColor = Color.White,
            onDismissRequest = { showFuture.value = false },
            title = DailyUi.futureRacesDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The message shows when no future races are known; the share button below is
                    // only offered when there are some.
                    if (futureRaces.value.isEmpty()) Text("The next races are not out yet.")
                    futureRaces.value.forEach { f ->
                        Text("${f.title}: ${f.trackName}, ${f.laps} laps, ${f.requiredTyres} (${f.dateRange})", fontWeight = FontWeight.SemiBold)
                    }
                }
            },
            confirmButton = {
                if (futureRaces.value.isNotEmpty()) Button(onClick = { showFutureShare.value = true }, content = DailyUi.shareToDiscordButtonContent)
            },
            dismissButton = { TextButton(onClick = { showFuture.value = false }, content = DailyUi.futureRacesCloseButtonContent) }
        )
    }
    if (showFutureShare.value) {
        DiscordShareDialog(
            title = "Share Future Races to Discord",
            onDismissRequest = { showFutureShare.value = false },
            onConfirmShare = { channelId, onResult ->
                scope.launch {
                    // Each future race is copied field by field into a share entry, in list order.
                    val entries = futureRaces.value.map {
                        ShareFutureDailyRaceEntry(it.title, it.category, it.trackName, it.laps, it.requiredTyres, it.fuelMultiplier, it.tyreMultiplier, it.dateRange)
                    }
                    // The share dialog is told whether the post succeeded.
                    onResult(DiscordShareApiClient.shareFutureDailyRaces(ShareFutureDailyRacesPayload(channelId, entries)))
                }
            }
        )
    }
}
