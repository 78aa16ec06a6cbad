/*
 * Renders the saved laps screen: a tabbed lazy list over the local lap, stint and race tables,
 * with dialogs for editing, deleting, sharing and clean-up drawn over it. All state lives in
 * remembered holders in SavedLapsScreen and is passed to helper functions and item content
 * classes, which are handed the same holders and the inputs of refreshData. buildSavedStintGroups
 * turns the flat lap list into stint groups. These groups feed the History tab, the race cards,
 * the race save dialog and buildRaceOverviewPayload for Discord. Each dialog shows while its
 * holder is non-null or its flag is true, and closes when that holder is reset.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.MeasurementSystem
import com.garnonex.pitcrewhub.SettingsManager
import com.garnonex.pitcrewhub.StorageStats
import com.garnonex.pitcrewhub.data.SavedLapEntity
import com.garnonex.pitcrewhub.data.SavedRaceEntity
import com.garnonex.pitcrewhub.data.SavedStintEntity
import com.garnonex.pitcrewhub.data.displayPatchVersion
import com.garnonex.pitcrewhub.data.getAppDatabase
import com.garnonex.pitcrewhub.data.isEligibleForFastestLap
import com.garnonex.pitcrewhub.discord.DiscordShareDialog
import com.garnonex.pitcrewhub.discord.ShareRaceOverviewPayload
import com.garnonex.pitcrewhub.discord.ShareRaceStintEntry
import com.garnonex.pitcrewhub.getFormattedDateTimeString
import com.garnonex.pitcrewhub.isMobilePlatform
import com.garnonex.pitcrewhub.navigation.AppTopBar
import com.garnonex.pitcrewhub.readSavedUsername
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.telemetry.model.GtPatchHistoryManager
import com.garnonex.pitcrewhub.telemetry.model.TireCompound
import com.garnonex.pitcrewhub.telemetry.view.stint.RaceEventCard
import com.garnonex.pitcrewhub.telemetry.view.stint.SplitStintDialog
import com.garnonex.pitcrewhub.telemetry.view.stint.StintItemContent
import com.garnonex.pitcrewhub.telemetry.view.stint.StintRaceRole
import com.garnonex.pitcrewhub.telemetry.view.stint.calculateRaceConsolidation
import com.garnonex.pitcrewhub.telemetry.view.stint.formatCompactPitLoss
import com.garnonex.pitcrewhub.telemetry.view.stint.formatPitTimeDuration
import com.garnonex.pitcrewhub.telemetry.view.stint.formatTotalRaceTime
import com.garnonex.pitcrewhub.ui.AppVerticalScrollbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Laps of one stint in the history list; several stints with the same car and track follow each
 *  other when a lap gap is short. */
private const val SESSION_GAP_MS = 30 * 60 * 1000L

/**
 * Groups laps into stints. Laps that carry a stint id go to that stint, which is persistent when a
 * saved_stints row holds the id (its tyre, comment, race and role come from that row). Laps with
 * no stint id are joined into one stint per run of laps on the same track and car, each within
 * 30 minutes of the last with a higher lap number. Stints are numbered in time order and returned
 * newest first.
 */
internal fun buildSavedStintGroups(laps: List<SavedLapEntity>, stintRows: List<SavedStintEntity>): List<SavedStintGroup> {
    // Stint rows are looked up by id, which is what a lap's stintUuid is matched against. An id
    // with no row still forms a stint, but that stint is not persistent.
    val rowsById = stintRows.associateBy { it.id }
    // A LinkedHashMap keeps groups in the order their first lap appears in the date-sorted pass.
    // That makes the index used for stintNumber below chronological.
    val groups = LinkedHashMap<String, MutableList<SavedLapEntity>>()
    // sessionKey is the key of the current run of ungrouped laps. previous is the lap handled just
    // before, whichever kind it was.
    var sessionKey: String? = null
    var previous: SavedLapEntity? = null
    // Laps are walked oldest first. sortedBy is stable, so laps with equal dates keep their input
    // order.
    for (lap in laps.sortedBy { it.date }) {
        // A lap with a stint id always joins that stint, even when its laps are far apart in time
        // or interleaved with other laps.
        val key = if (!lap.stintUuid.isNullOrBlank()) lap.stintUuid else {
            val last = previous
            // An ungrouped lap continues the current run only when all of these hold: the lap just
            // before it in time was also ungrouped, has the same track and car id, is at most
            // SESSION_GAP_MS (30 minutes) earlier, and has a lower lap number. Example: laps 3 and
            // 4 on one track, 10 minutes apart, share a run. A lap 1 after them starts a new run,
            // and so does any grouped lap in between.
            val continues = sessionKey != null && last != null && last.stintUuid.isNullOrBlank() &&
                last.trackName == lap.trackName && last.carId == lap.carId &&
                lap.date - last.date <= SESSION_GAP_MS && lap.lapNumber > last.lapNumber
            // A new run is keyed by its first lap's id, so the key stays the same across reloads
            // while that lap exists. The key cannot be null on the next line, because it was
            // either kept from a continuing run or was just set.
            if (!continues) sessionKey = "session_${lap.id}"
            sessionKey!!
        }
        // getOrPut creates a group's list on its first lap. Later laps with the same key append in
        // date order.
        groups.getOrPut(key) { mutableListOf() }.add(lap)
        previous = lap
    }
    // Each group becomes one SavedStintGroup, numbered 1, 2, 3 by first appearance. The result is
    // then sorted newest start first, while the numbers keep the time order. Track, car and start
    // date come from the group's earliest lap. Tyre, comment, race and role stay null unless a
    // stint row exists.
    return groups.entries.mapIndexed { index, (key, stintLaps) ->
        val row = rowsById[key]
        // The best lap comes from laps that pass isEligibleForFastestLap. When none pass, it falls
        // back to the fastest of all the group's laps, so every group has a best time.
        val eligible = stintLaps.filter { it.isEligibleForFastestLap() }
        SavedStintGroup(
            stintNumber = index + 1,
            trackName = stintLaps.first().trackName,
            carName = stintLaps.first().carName,
            startDate = stintLaps.first().date,
            laps = stintLaps,
            bestLapTimeMillis = (eligible.ifEmpty { stintLaps }).minOf { it.lapTimeMillis },
            stintId = key,
            isPersistent = row != null,
            tireType = row?.tireType,
            comment = row?.comment,
            raceId = row?.raceId,
            stintRole = row?.stintRole,
            customName = row?.customName
        )
    }.sortedByDescending { it.startDate }
}

/**
 * Builds what the race overview image and the Discord message show: the race totals and one entry
 * per stint, formatted as text.
 */
internal suspend fun buildRaceOverviewPayload(
    race: SavedRaceEntity,
    stints: List<SavedStintGroup>,
    channelId: String,
    shareMode: RaceShareFormat
): ShareRaceOverviewPayload {
    // Stints are ordered by QualiFirstComparator, then by StartDateComparator, before anything is
    // counted. Race stint numbers and the strategy summary follow this order.
    val ordered = stints.sortedWith(QualiFirstComparator().then(StartDateComparator()))
    // The consolidation supplies per-stint statistics keyed by stint id. getValue below throws
    // NoSuchElementException for any stint id that has no entry.
    val consolidation = calculateRaceConsolidation(ordered)
    // Only stints whose role is not QUALI advance the counter. With one QUALI stint followed by
    // two others, the labels are Qualifying, Race Stint 1 and Race Stint 2.
    var raceStintNum = 0
    val entries = ordered.map { stint ->
        val isQuali = stint.stintRole == "QUALI"
        if (!isQuali) raceStintNum++
        val stats = consolidation.stintStatsById.getValue(stint.stintId)
        // Laps are sorted by lap number here, whatever their stored order, for the range and the
        // pit labels. A stint needs at least one lap, because first() throws on an empty list.
        val byLap = stint.laps.sortedBy { it.lapNumber }
        // Optional fields are null rather than empty text. The tyre code is null when fromCode
        // finds no compound. The pit labels are null without a pit out or pit in. The net average
        // is null when the pit extra time is 0. The pit loss is null when its formatted text is
        // empty.
        ShareRaceStintEntry(
            roleLabel = if (isQuali) "Qualifying" else "Race Stint $raceStintNum",
            isQuali = isQuali,
            lapRangeLabel = "Laps ${byLap.first().lapNumber}–${byLap.last().lapNumber}",
            lapCount = byLap.size,
            tireCode = TireCompound.fromCode(stint.tireType)?.code,
            pitOutLabel = if (stats.hasPitOut) "PIT OUT L${byLap.first().lapNumber}" else null,
            pitInLabel = if (stats.hasPitIn) "PIT IN L${byLap.last().lapNumber}" else null,
            totalTime = formatTotalRaceTime(stats.totalTimeMs),
            avgLapTime = formatLapTime(stats.grossAvgMs),
            netAvgLapTime = if (stats.totalPitExtraMs > 0) formatLapTime(stats.netAvgMs) else null,
            pitTimeLoss = formatCompactPitLoss(stats.totalPitExtraMs).ifEmpty { null },
            bestLapTime = formatLapTime(stint.bestLapTimeMillis),
            comment = stint.comment
        )
    }
    // Race totals come from the consolidation. Total pit time and net pace are null when the total
    // pit time is 0, and the driver name falls back to "Driver". The strategy summary joins each
    // entry's role and tyre code with arrows, for example "Qualifying <code> → Race Stint 1" when
    // the race stint has no tyre.
    return ShareRaceOverviewPayload(
        channelId = channelId,
        driverNickname = readSavedUsername() ?: "Driver",
        raceName = race.name,
        trackName = race.trackName,
        carName = race.carName,
        raceDate = getFormattedDateTimeString(race.raceDate),
        finishPosition = race.finishPosition,
        totalRaceLaps = consolidation.totalRaceLaps,
        totalElapsedTime = formatTotalRaceTime(consolidation.totalRaceTimeMs),
        totalPitTime = if (consolidation.totalPitTimeMs > 0) formatPitTimeDuration(consolidation.totalPitTimeMs) else null,
        avgPace = formatLapTime(consolidation.grossAvgPaceMs),
        netAvgPace = if (consolidation.totalPitTimeMs > 0) formatLapTime(consolidation.netAvgPaceMs) else null,
        bestRaceLap = formatLapTime(consolidation.bestRaceLapMs),
        strategySummary = entries.joinToString(" → ") { listOfNotNull(it.roleLabel, it.tireCode).joinToString(" ") },
        notes = race.notes,
        videoUrl = race.videoUrl,
        qualiVideoUrl = race.qualiVideoUrl,
        stints = entries,
        shareMode = shareMode.name
    )
}

/**
 * The lap history: laps by track (tab 0), stints and races (tab 1), the laps shared to the cloud
 * (tab 2), storage and clean-up (tab 3) and the reference laps (tab 4, shown only when the screen
 * is opened on it). In compare mode a lap tap picks it for the comparison, in share mode it shares
 * the lap; otherwise it opens the replay.
 */
@Composable
fun SavedLapsScreen(
    initialCompareMode: Boolean = false,
    initialShareMode: Boolean = false,
    onBackPressed: () -> Unit,
    onReplayLap: (SavedLapEntity) -> Unit = {},
    onCompareLaps: (SavedLapEntity, SavedLapEntity) -> Unit = { _, _ -> },
    onNavigateToProfile: () -> Unit,
    onOpenDrawer: () -> Unit,
    initialTab: Int = 0
) {
    // All launches below use this scope, so they are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // The DAOs are fetched once and kept for as long as the screen stays composed.
    val lapDao = remember { getAppDatabase().savedLapDao() }
    val stintDao = remember { getAppDatabase().savedStintDao() }
    val raceDao = remember { getAppDatabase().savedRaceDao() }

    // These six lists are filled by refreshData. The same holders are passed to nearly every
    // helper below.
    val savedLaps = remember { mutableStateOf<List<SavedLapEntity>>(emptyList()) }
    val uniqueTracks = remember { mutableStateOf<List<String>>(emptyList()) }
    val uniqueCars = remember { mutableStateOf<List<String>>(emptyList()) }
    // Zero bytes and an empty path until the first refresh completes.
    val storageStats = remember { mutableStateOf(StorageStats(0L, 0L, 0L, "")) }
    val persistentStints = remember { mutableStateOf<List<SavedStintEntity>>(emptyList()) }
    val savedRaces = remember { mutableStateOf<List<SavedRaceEntity>>(emptyList()) }
    // Fuel pair per lap id, filled by loadLapFuel. getLapFuelFraction divides the first value by
    // the second.
    val lapFuelMap = remember { mutableStateMapOf<Long, Pair<Float, Float>>() }
    // The settings flows start at metric units and an empty reference mapping until they emit.
    val measurementSystem = SettingsManager.measurementSystemFlow.collectAsState(initial = MeasurementSystem.METRIC)
    val refLapMapping = SettingsManager.refLapMappingFlow.collectAsState(initial = emptyMap())

    // Tab index 0 to 3, or 4 when the screen was opened on the Reference tab.
    val selectedTab = remember { mutableStateOf(initialTab) }
    // 0 shows stints and 1 shows saved races in the History tab.
    val historySubView = remember { mutableStateOf(0) }
    val isCompareMode = remember { mutableStateOf(initialCompareMode) }
    val isShareMode = remember { mutableStateOf(initialShareMode) }
    val compareLap1 = remember { mutableStateOf<SavedLapEntity?>(null) }
    val compareLap2 = remember { mutableStateOf<SavedLapEntity?>(null) }
    val trackFilter = remember { mutableStateOf<String?>(null) }
    val carFilter = remember { mutableStateOf<String?>(null) }
    // The sort order applies to tab 0. Choosing a sort also returns the leaderboard to page 0.
    val sortOrder = remember { mutableStateOf(LapSortOrder.FASTEST) }
    // leaderboardsPage pages the single-track leaderboard. firstPage is never written here, so
    // ranks in the per-track overview always start at 1.
    val leaderboardsPage = remember { mutableStateOf(0) }
    val firstPage = remember { mutableStateOf(0) }
    // Page size of the leaderboard, and also the number of laps shown under each track in the
    // overview.
    val itemsPerPage = 20

    val trackToRename = remember { mutableStateOf<String?>(null) }
    val newTrackNameInput = remember { mutableStateOf("") }
    val lapToDelete = remember { mutableStateOf<SavedLapEntity?>(null) }
    val stintToDelete = remember { mutableStateOf<SavedStintGroup?>(null) }
    val stintToSplit = remember { mutableStateOf<Pair<SavedStintGroup, Set<Long>>?>(null) }
    val stintForTirePicker = remember { mutableStateOf<SavedStintGroup?>(null) }
    val stintForCommentDialog = remember { mutableStateOf<SavedStintGroup?>(null) }
    val raceToDelete = remember { mutableStateOf<SavedRaceEntity?>(null) }
    val raceToEdit = remember { mutableStateOf<SavedRaceEntity?>(null) }
    val isStintSelectionMode = remember { mutableStateOf(false) }
    val selectedStintIds = remember { mutableStateListOf<String>() }
    val showSaveRaceDialog = remember { mutableStateOf(false) }
    val showPruneConfirm = remember { mutableStateOf(false) }
    val showClearAllConfirm = remember { mutableStateOf(false) }
    val showDeletePreviousPatchesConfirm = remember { mutableStateOf(false) }

    // Sharing: the lap or race picked for sharing, and the Discord sign-in that may come first.
    val lapToShare = remember { mutableStateOf<SavedLapEntity?>(null) }
    // The race and its stints picked for a Discord post. The post dialog shows while this is
    // non-null.
    val raceToShareToDiscord = remember { mutableStateOf<Pair<SavedRaceEntity, List<SavedStintGroup>>?>(null) }
    // Image only unless the user picks Text in the race post options.
    val raceShareFormat = remember { mutableStateOf(RaceShareFormat.IMAGE_ONLY) }
    val copyImageFeedback = remember { mutableStateOf<String?>(null) }
    val isAuthenticatingWithDiscord = remember { mutableStateOf(false) }
    val authRemainingSeconds = remember { mutableStateOf(0) }
    // Holds the job of the latest share launch. Both the lap and the race share handlers store
    // their launch here, so each new request replaces the reference.
    val discordAuthJob = remember { mutableStateOf<Job?>(null) }
    val lapToLinkVideo = remember { mutableStateOf<SavedLapEntity?>(null) }

    // The laps shared to the cloud (tab 2).
    val sharedLapsList = remember { mutableStateOf<List<TelemetryLapDto>>(emptyList()) }
    val sharedLapsSuccessMsg = remember { mutableStateOf<String?>(null) }
    val sharedLapsError = remember { mutableStateOf<String?>(null) }
    // Holds the id of the cloud lap being downloaded, or null when none is.
    val isDownloadingCloudLap = remember { mutableStateOf<String?>(null) }
    val sharedLapToDelete = remember { mutableStateOf<TelemetryLapDto?>(null) }
    val sharedLapToEditVideo = remember { mutableStateOf<TelemetryLapDto?>(null) }
    val sharedLapToManageShares = remember { mutableStateOf<TelemetryLapDto?>(null) }

    // refresh reloads every list from the DAOs through refreshData on the screen's scope.
    val refresh = {
        refreshData(coroutineScope, lapDao, stintDao, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces)
    }
    // Runs once, on the first composition.
    LaunchedEffect(Unit) { refresh() }
    // Runs again on the IO dispatcher each time the lap list is replaced. A running load is
    // cancelled by the next change.
    LaunchedEffect(savedLaps.value) { withContext(Dispatchers.IO) { loadLapFuel(savedLaps, lapFuelMap) } }

    // Regrouped only when the lap list or the stint rows change, not on every recomposition.
    val historyStints = remember(savedLaps.value, persistentStints.value) { buildSavedStintGroups(savedLaps.value, persistentStints.value) }
    // Stint rows by id, for the leaderboard cards to look up a lap's stint.
    val persistentStintsMap = remember(persistentStints.value) { persistentStints.value.associateBy { it.id } }
    // Video sync is offered only when not on a mobile platform.
    val canUseVideoSync = !isMobilePlatform()

    // Filters are case-insensitive substring matches, and a null filter lets everything through.
    // The track filter "Unknown Track" also matches blank track names, which the overview shows
    // under that label. Example: the filter "spa" matches "Spa-Francorchamps".
    fun matchesFilters(trackName: String, carName: String) =
        (trackFilter.value?.let { (it == "Unknown Track" && trackName.isBlank()) || trackName.contains(it, ignoreCase = true) } ?: true) &&
            (carFilter.value?.let { carName.contains(it, ignoreCase = true) } ?: true)

    // The FASTEST order uses LapTimeComparator. Any other order shows the newest lap first.
    val filteredLaps = savedLaps.value.filter { matchesFilters(it.trackName, it.carName) }.let { laps ->
        if (sortOrder.value == LapSortOrder.FASTEST) laps.sortedWith(LapTimeComparator())
        else laps.sortedByDescending { it.date }
    }
    // The same filters apply to stints through their first lap's track and car.
    val filteredStints = historyStints.filter { matchesFilters(it.trackName, it.carName) }
    val selectedTrackForLeaderboard = remember { mutableStateOf<String?>(null) }
    // Reassigned on every recomposition. It holds the track filter only when that filter exactly
    // names a known track, and null otherwise.
    selectedTrackForLeaderboard.value = trackFilter.value?.takeIf { it in uniqueTracks.value }

    // A fuel fraction of about 1 means the lap ran with unlimited fuel.
    val getLapFuelFraction: (SavedLapEntity) -> Float = { lap ->
        val fuel = lapFuelMap[lap.id]
        if (fuel == null || fuel.second <= 0f) 1f else fuel.first / fuel.second
    }

    // The first pick sets the reference lap and turns compare mode on. Picking the same lap again
    // clears it. Any other lap becomes the second lap and opens the comparison at once, while
    // compare mode stays on.
    val handleCompareSelect: (SavedLapEntity) -> Unit = { lap ->
        val first = compareLap1.value
        when {
            first == null -> {
                compareLap1.value = lap
                isCompareMode.value = true
            }
            first.id == lap.id -> compareLap1.value = null
            else -> {
                compareLap2.value = lap
                onCompareLaps(first, lap)
            }
        }
    }
    // A local val cannot refer to itself in its own initializer, so the six-argument call inside
    // resolves to the top-level handleShareLap. Its job is kept in discordAuthJob.
    val handleShareLap: (SavedLapEntity) -> Unit = { lap ->
        discordAuthJob.value = coroutineScope.launch {
            handleShareLap(uriHandler, lap, isAuthenticatingWithDiscord, authRemainingSeconds, lapToShare, discordAuthJob)
        }
    }
    // One tap handler for every lap card. Compare mode comes before share mode, and the tap
    // replays the lap only when neither mode is on.
    val handleReplayOrCreateSelection: (SavedLapEntity) -> Unit = { lap ->
        when {
            isCompareMode.value -> handleCompareSelect(lap)
            isShareMode.value -> handleShareLap(lap)
            else -> onReplayLap(lap)
        }
    }
    // Toggling is launched on the screen's scope, with the current reference mapping state passed
    // in.
    val handleToggleReferenceLap: (SavedLapEntity) -> Unit = { lap ->
        coroutineScope.launch { toggleReferenceLap(lap, refLapMapping) }
    }
    // A lap counts as shareable only while its uploaderName is null.
    val isLapShareable: (SavedLapEntity) -> Boolean = { it.uploaderName == null }
    val handleLinkVideo: (SavedLapEntity) -> Unit = { lapToLinkVideo.value = it }
    // Video replays go through the same onReplayLap callback as plain replays.
    val triggerReplayLapWithVideo: (SavedLapEntity) -> Unit = onReplayLap
    // Same pattern as the lap share: the top-level shareRaceToDiscord runs in a job kept in
    // discordAuthJob.
    val handleShareRace: (SavedRaceEntity, List<SavedStintGroup>) -> Unit = { race, stints ->
        discordAuthJob.value = coroutineScope.launch {
            shareRaceToDiscord(uriHandler, race, stints, isAuthenticatingWithDiscord, authRemainingSeconds, raceToShareToDiscord, discordAuthJob)
        }
    }
    // The downloading id is set before the launch, so the item can show itself as busy from the
    // next frame.
    val handleDownloadCloudLap: (TelemetryLapDto) -> Unit = { lap ->
        isDownloadingCloudLap.value = lap.id
        coroutineScope.launch { handleDownloadCloudLap(lap, lapDao, savedLaps, sharedLapsSuccessMsg, sharedLapsError, isDownloadingCloudLap) }
    }

    // The Reference tab is appended only when the screen opens on index 4, so indices 0 to 3 are
    // the same in both layouts.
    val tabs = listOf("Laps", "History", "Shared", "Storage") + if (initialTab == 4) listOf("Reference") else emptyList()
    val listState = rememberLazyListState()

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A))) {
        AppTopBar(
            title = when {
                isCompareMode.value -> "Compare Laps"
                isShareMode.value -> "Share a Lap"
                initialTab == 4 -> "Reference Lap"
                else -> "Lap History"
            },
            onMenuClick = onOpenDrawer,
            onBackClick = onBackPressed,
            onNavigateToProfile = onNavigateToProfile
        )
        // Tapping a tab only changes selectedTab. The Shared list reload is keyed on that value
        // inside SavedLapsCloudDialogs.
        PrimaryTabRow(selectedTabIndex = selectedTab.value, containerColor = Color(0xFF1E293B), contentColor = Color.White) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab.value == index,
                    onClick = { selectedTab.value = index },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                    text = { Text(title, fontWeight = FontWeight.Bold) }
                )
            }
        }
        // The banner shows in either mode. In compare mode, its text tells whether the reference
        // lap has been picked yet.
        if (isCompareMode.value || isShareMode.value) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0xFF0284C7).copy(alpha = 0.25f)).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (isCompareMode.value) {
                        compareLap1.value?.let { "Reference: ${it.trackName} • Lap ${it.lapNumber} ${formatLapTime(it.lapTimeMillis)} — pick the lap to compare" }
                            ?: "Pick the reference lap, then the lap to compare"
                    } else "Pick the lap to share",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 13.sp
                )
                // Cancel leaves both modes and drops both compare picks.
                TextButton(onClick = {
                    isCompareMode.value = false
                    isShareMode.value = false
                    compareLap1.value = null
                    compareLap2.value = null
                }) { Text("Cancel", color = Color(0xFF38BDF8)) }
            }
        }
        // Shown while a share request waits for Discord sign-in, with the seconds left.
        if (isAuthenticatingWithDiscord.value) {
            Text(
                "Waiting for Discord sign-in… ${authRemainingSeconds.value}s",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                color = Color(0xFF5865F2),
                fontSize = 13.sp
            )
        }

        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                // The filter row sits on top of every tab except Storage. The sort switch is
                // passed only on tab 0, and any filter or sort change sends the leaderboard back
                // to page 0.
                if (selectedTab.value != 3) {
                    item {
                        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                            LapFilterRow(
                                trackFilter = trackFilter.value,
                                carFilter = carFilter.value,
                                onTrackFilterChange = { trackFilter.value = it; leaderboardsPage.value = 0 },
                                onCarFilterChange = { carFilter.value = it; leaderboardsPage.value = 0 },
                                availableTracks = uniqueTracks.value,
                                availableCars = uniqueCars.value,
                                sortOrder = sortOrder.value,
                                onSortOrderChange = if (selectedTab.value == 0) ({ sortOrder.value = it; leaderboardsPage.value = 0 }) else null
                            )
                        }
                    }
                }
                when (selectedTab.value) {
                    // Tab 0 has two layouts. With no track filter, it shows an overview grouped by
                    // track; with a filter, a paged leaderboard.
                    0 -> if (trackFilter.value.isNullOrBlank()) {
                        // No track chosen: each track's fastest laps under its name.
                        val byTrack = filteredLaps.groupBy { it.trackName.ifBlank { "Unknown Track" } }.toSortedMap()
                        // The sorted map lists tracks by name. Blank track names are grouped under
                        // "Unknown Track".
                        if (byTrack.isEmpty()) item { EmptyHistoryText("No saved laps yet. Laps are saved as you drive.") }
                        byTrack.forEach { (track, trackLaps) ->
                            item(key = "track_$track") {
                                // Tapping the track name sets the filter, which switches to that
                                // track's leaderboard. Rename uses the first lap's stored name,
                                // which is blank for the Unknown Track group rather than the
                                // label.
                                TrackHeader(track, trackLaps.size, onOpen = { trackFilter.value = track }, onRename = { TrackRenameHandler(trackToRename, newTrackNameInput)(trackLaps.first().trackName) })
                            }
                            // Each track shows at most itemsPerPage of its fastest laps. With
                            // firstPage at 0, their ranks run from 1 to 20.
                            val ranked = trackLaps.sortedWith(LapTimeComparator()).take(itemsPerPage)
                            val itemContent = LeaderboardItemContent(
                                ranked, itemsPerPage, firstPage, selectedTrackForLeaderboard, lapFuelMap, measurementSystem,
                                persistentStintsMap, handleToggleReferenceLap, isLapShareable, handleShareLap,
                                handleReplayOrCreateSelection, handleCompareSelect, refLapMapping, handleLinkVideo
                            )
                            // Keys carry a lap_ prefix so they cannot clash with the track_ header
                            // keys in the same list.
                            items(ranked.size, key = { "lap_${ranked[it].id}" }) { index -> itemContent(this, index) }
                        }
                    } else {
                        // Ceiling division: 45 laps at 20 per page gives (45 + 19) / 20 = 3 pages.
                        // The stored page is clamped to 0..pageCount - 1, or to 0 when there are
                        // no laps, so a filter that shrinks the list cannot leave the view past
                        // its end.
                        val pageCount = (filteredLaps.size + itemsPerPage - 1) / itemsPerPage
                        val page = leaderboardsPage.value.coerceIn(0, maxOf(0, pageCount - 1))
                        // Page 2 (index 1) of 45 laps skips 20 laps and shows laps 21 to 40.
                        val pageLaps = filteredLaps.drop(page * itemsPerPage).take(itemsPerPage)
                        if (pageLaps.isEmpty()) item { EmptyHistoryText("No saved laps yet. Laps are saved as you drive.") }
                        val itemContent = LeaderboardItemContent(
                            pageLaps, itemsPerPage, leaderboardsPage, selectedTrackForLeaderboard, lapFuelMap, measurementSystem,
                            persistentStintsMap, handleToggleReferenceLap, isLapShareable, handleShareLap,
                            handleReplayOrCreateSelection, handleCompareSelect, refLapMapping, handleLinkVideo
                        )
                        // SavedLapsKeyLookup is given an id selector and this page's laps, the
                        // same list the item content indexes.
                        items(pageLaps.size, key = SavedLapsKeyLookup({ it.id }, pageLaps)) { index -> itemContent(this, index) }
                        if (pageCount > 1) {
                            item {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Both buttons step from the clamped page, so Next after a
                                    // clamp moves on from the page actually shown.
                                    TextButton(onClick = { leaderboardsPage.value = page - 1 }, enabled = page > 0) { Text("‹ Previous") }
                                    Text("Page ${page + 1} of $pageCount", color = Color.LightGray, fontSize = 13.sp)
                                    TextButton(onClick = { leaderboardsPage.value = page + 1 }, enabled = page < pageCount - 1) { Text("Next ›") }
                                }
                            }
                        }
                    }
                    // History tab: the toolbar always comes first, then either stints or races.
                    1 -> {
                        item {
                            HistoryToolbar(
                                historySubView, isStintSelectionMode, selectedStintIds,
                                onGroup = {
                                    coroutineScope.launch {
                                        // Group is enabled from two selected stints. The helper
                                        // receives the unfiltered historyStints together with the
                                        // selected ids.
                                        handleGroupSelectedStints(
                                            selectedStintIds, historyStints, stintDao, lapDao, isStintSelectionMode, coroutineScope, raceDao,
                                            savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces
                                        )
                                    }
                                },
                                onSaveRace = { showSaveRaceDialog.value = true }
                            )
                        }
                        // Both sub-views apply the track and car filters.
                        if (historySubView.value == 0) {
                            if (filteredStints.isEmpty()) item { EmptyHistoryText("No stints yet.") }
                            // The stint item content gets both the filtered list it indexes and
                            // the full historyStints.
                            val itemContent = SavedLapsScreenItemContent(
                                filteredStints, historyStints, handleReplayOrCreateSelection, handleShareLap, handleCompareSelect,
                                isLapShareable, lapFuelMap, canUseVideoSync, handleLinkVideo, triggerReplayLapWithVideo,
                                handleToggleReferenceLap, selectedStintIds, coroutineScope, lapDao, stintDao, raceDao, trackToRename,
                                newTrackNameInput, lapToDelete, isCompareMode, compareLap1, compareLap2, measurementSystem, refLapMapping,
                                isStintSelectionMode, stintForTirePicker, stintForCommentDialog, savedLaps, uniqueTracks, uniqueCars,
                                storageStats, persistentStints, savedRaces, stintToDelete, stintToSplit
                            )
                            // Stint ids are unique keys, because buildSavedStintGroups makes
                            // exactly one group per key.
                            items(filteredStints.size, key = { filteredStints[it].stintId }) { index -> itemContent(this, index) }
                        } else {
                            val races = savedRaces.value.filter { matchesFilters(it.trackName, it.carName) }
                            if (races.isEmpty()) item { EmptyHistoryText("No races yet. Select stints and save them as a race.") }
                            // Race cards look up their stints by race id in the unfiltered
                            // historyStints, so every stint of a race shows even when the filters
                            // would hide it.
                            val itemContent = SavedLapsItemContent(
                                races, historyStints, handleReplayOrCreateSelection, handleShareLap, handleCompareSelect, isLapShareable,
                                lapFuelMap, canUseVideoSync, handleLinkVideo, triggerReplayLapWithVideo, handleToggleReferenceLap,
                                handleShareRace, raceToDelete, raceToEdit, trackToRename, newTrackNameInput, lapToDelete, isCompareMode,
                                compareLap1, compareLap2, measurementSystem, refLapMapping, stintForTirePicker, stintForCommentDialog,
                                stintToDelete, stintToSplit
                            )
                            items(races.size, key = { races[it].id }) { index -> itemContent(this, index) }
                        }
                    }
                    // The count covers every lap in sharedLapsList, out of 30, before the filters
                    // below narrow what is listed.
                    2 -> {
                        item {
                            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                                Text("Laps shared to the cloud: ${sharedLapsList.value.size}/30", color = Color.White, fontWeight = FontWeight.Bold)
                                sharedLapsSuccessMsg.value?.let { Text(it, color = Color(0xFF10B981), fontSize = 13.sp) }
                                sharedLapsError.value?.let { Text(it, color = Color(0xFFEF4444), fontSize = 13.sp) }
                            }
                        }
                        // Cloud laps may lack a track or car name. Those are filtered as blank
                        // text.
                        val shared = sharedLapsList.value.filter { matchesFilters(it.trackName.orEmpty(), it.carName.orEmpty()) }
                        val itemContent = SavedLapItem(
                            shared, savedLaps, uriHandler, measurementSystem, handleDownloadCloudLap, onReplayLap, handleCompareSelect,
                            sharedLapToEditVideo, sharedLapToManageShares, isDownloadingCloudLap, sharedLapToDelete
                        )
                        items(shared.size, key = { shared[it].id }) { index -> itemContent(this, index) }
                    }
                    // The Storage tab shows only the stats and the clean-up buttons; it has no
                    // filter row.
                    3 -> item {
                        StorageTab(storageStats.value, savedLaps.value.size, historyStints.size, savedRaces.value.size, showPruneConfirm, showClearAllConfirm, showDeletePreviousPatchesConfirm)
                    }
                    else -> {
                        // Any tab index past 3 shows the reference laps, sorted fastest first
                        // whatever sort order tab 0 uses.
                        val laps = filteredLaps.sortedWith(LapTimeComparator())
                        if (laps.isEmpty()) item { EmptyHistoryText("No saved laps yet.") }
                        val itemContent = ReferenceLapItemContent(
                            laps, handleToggleReferenceLap, handleReplayOrCreateSelection, triggerReplayLapWithVideo, handleCompareSelect,
                            canUseVideoSync, handleLinkVideo, isLapShareable, handleShareLap, lapFuelMap, lapToDelete, isCompareMode,
                            compareLap1, compareLap2, measurementSystem
                        )
                        items(laps.size, key = { laps[it].id }) { index -> itemContent(this, index) }
                    }
                }
                // The bottom spacer keeps the last card clear of the list's edge.
                item { Spacer(modifier = Modifier.height(24.dp)) }
            }
            // The scrollbar shares listState with the list, so it tracks whichever tab is showing.
            AppVerticalScrollbar(listState, Modifier.align(Alignment.CenterEnd))
        }
    }

    // --- Dialogs ---
    trackToRename.value?.let { old ->
        TextInputDialog("Rename Track", "Renames \"$old\" on every lap.", newTrackNameInput, onDismiss = { trackToRename.value = null }) {
            coroutineScope.launch {
                // RenameTrack is given the old name, the input holder and the dialog holder, plus
                // everything refreshData takes.
                RenameTrack(old, newTrackNameInput, trackToRename, coroutineScope, lapDao, stintDao, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces)()
            }
        }
    }
    // The link video dialog signals that it closed through its own flag. This effect turns that
    // flag going false into clearing lapToLinkVideo, which removes the whole block.
    lapToLinkVideo.value?.let { lap ->
        val showLinkVideoDialog = remember(lap) { mutableStateOf(true) }
        LaunchedEffect(showLinkVideoDialog.value) { if (!showLinkVideoDialog.value) lapToLinkVideo.value = null }
        if (showLinkVideoDialog.value) LinkLapVideoDialog(lap, lapDao, savedLaps, showLinkVideoDialog, triggerReplayLapWithVideo)
    }
    // The confirm dialog stays open until the launched helper resets lapToDelete.
    lapToDelete.value?.let { lap ->
        ConfirmDialog("Delete Lap", "Delete lap ${lap.lapNumber} (${formatLapTime(lap.lapTimeMillis)}) on ${lap.trackName} and its telemetry file?", onDismiss = { lapToDelete.value = null }) {
            coroutineScope.launch {
                deleteLapAndRefresh(lap, lapDao, lapToDelete, coroutineScope, stintDao, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces)
            }
        }
    }
    // There are two ways out. Delete with Laps launches deleteStintWithLaps. Ungroup calls
    // DeleteStintAction directly in the click handler and then closes the dialog right away.
    stintToDelete.value?.let { stint ->
        AlertDialog(
            onDismissRequest = { stintToDelete.value = null },
            title = { Text("Delete Stint") },
            text = { Text("Ungroup the stint's ${stint.laps.size} laps, or delete the stint with its laps and their files?") },
            confirmButton = {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            deleteStintWithLaps(stint, stintDao, selectedStintIds, lapDao, stintToDelete, coroutineScope, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
                ) { Text("Delete with Laps") }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = {
                        DeleteStintAction(coroutineScope, lapDao, stint, stintDao, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces)()
                        stintToDelete.value = null
                    }) { Text("Ungroup (Keep Laps)") }
                    TextButton(onClick = { stintToDelete.value = null }) { Text("Cancel") }
                }
            }
        )
    }
    // stintToSplit pairs the stint with the lap ids marked as pit-in. The split dialog starts with
    // those ids.
    stintToSplit.value?.let { (stint, pitInIds) ->
        SplitStintDialog(
            stint = stint,
            initialPitInLapIds = pitInIds,
            onConfirmSplit = { segments ->
                coroutineScope.launch {
                    splitStintAndRefresh(stint, segments, lapDao, stintDao, stintToSplit, coroutineScope, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces)
                }
            },
            onDismiss = { stintToSplit.value = null }
        )
    }
    // The choices are the car's available compounds plus a null entry shown as None, which is
    // passed to setStintCompound as null. A tap closes the picker before the write is launched.
    stintForTirePicker.value?.let { stint ->
        AlertDialog(
            onDismissRequest = { stintForTirePicker.value = null },
            title = { Text("Tyre Compound") },
            text = {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    (TireCompound.getAvailableTires(stint.carName).map { it as TireCompound? } + null).forEach { compound ->
                        Surface(
                            modifier = Modifier.clickable {
                                stintForTirePicker.value = null
                                coroutineScope.launch {
                                    setStintCompound(stint, lapDao, stintDao, compound, coroutineScope, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces)
                                }
                            }.pointerHoverIcon(PointerIcon.Hand),
                            shape = RoundedCornerShape(6.dp),
                            color = compound?.badgeBgColor ?: Color(0xFF334155)
                        ) {
                            Text(
                                compound?.let { "${it.code} • ${it.fullName}" } ?: "None",
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                color = compound?.badgeTextColor ?: Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { stintForTirePicker.value = null }) { Text("Close") } }
        )
    }
    // The input is keyed on the stint id and starts from its comment. The saved text is trimmed,
    // and the dialog closes before the write.
    stintForCommentDialog.value?.let { stint ->
        val commentInput = remember(stint.stintId) { mutableStateOf(stint.comment.orEmpty()) }
        TextInputDialog("Stint Notes", "${stint.trackName} • ${stint.carName}", commentInput, onDismiss = { stintForCommentDialog.value = null }) {
            stintForCommentDialog.value = null
            coroutineScope.launch {
                setStintComment(stint, lapDao, stintDao, commentInput.value.trim(), coroutineScope, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces)
            }
        }
    }
    // The dialog receives only the stints whose ids are selected, in historyStints order. On save,
    // it closes first and then saveRaceWithStints runs with the chosen roles.
    if (showSaveRaceDialog.value) {
        SaveRaceDialog(historyStints.filter { it.stintId in selectedStintIds }, onDismiss = { showSaveRaceDialog.value = false }) { title, position, notes, videoUrl, qualiVideoUrl, assignments ->
            showSaveRaceDialog.value = false
            coroutineScope.launch {
                saveRaceWithStints(
                    historyStints, title, position, notes, videoUrl, qualiVideoUrl, raceDao, selectedStintIds, assignments, lapDao, stintDao,
                    isStintSelectionMode, historySubView, coroutineScope, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces
                )
            }
        }
    }
    // The edit fields are keyed on the race id. A missing finish position starts as empty text.
    raceToEdit.value?.let { race ->
        val editedTitle = remember(race.id) { mutableStateOf(race.name) }
        val editedNotes = remember(race.id) { mutableStateOf(race.notes.orEmpty()) }
        val editedPositionText = remember(race.id) { mutableStateOf(race.finishPosition?.toString().orEmpty()) }
        val editedVideoUrl = remember(race.id) { mutableStateOf(race.videoUrl.orEmpty()) }
        val editedQualiVideoUrl = remember(race.id) { mutableStateOf(race.qualiVideoUrl.orEmpty()) }
        AlertDialog(
            onDismissRequest = { raceToEdit.value = null },
            title = { Text("Edit Race") },
            text = { RaceFields(editedTitle, editedPositionText, editedNotes, editedVideoUrl, editedQualiVideoUrl) },
            confirmButton = {
                Button(onClick = {
                    coroutineScope.launch {
                        updateRaceInfoAndRefresh(
                            raceDao, race, editedTitle, editedNotes, editedPositionText, editedVideoUrl, editedQualiVideoUrl, raceToEdit,
                            coroutineScope, lapDao, stintDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces
                        )
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { raceToEdit.value = null }) { Text("Cancel") } }
        )
    }
    // Deleting a race keeps its stints and laps.
    raceToDelete.value?.let { race ->
        ConfirmDialog("Delete Race", "Delete \"${race.name}\"? Its stints and laps are kept.", onDismiss = { raceToDelete.value = null }) {
            coroutineScope.launch {
                deleteRaceAndRefresh(stintDao, race, raceDao, raceToDelete, coroutineScope, lapDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces)
            }
        }
    }
    // The cloud lap dialogs use the screen's holders. This call also reloads the Shared list
    // whenever tab 2 is selected.
    SavedLapsCloudDialogs(
        coroutineScope, lapDao, stintDao, raceDao, savedLaps, uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces,
        selectedTab, lapToShare, sharedLapsList, sharedLapsSuccessMsg, sharedLapsError, sharedLapToDelete, sharedLapToEditVideo,
        sharedLapToManageShares
    )
    // buildPayload reads raceShareFormat when it is called, so copying or sending uses the format
    // selected at that moment.
    raceToShareToDiscord.value?.let { (race, stints) ->
        val buildPayload: suspend (String) -> ShareRaceOverviewPayload = { channelId -> buildRaceOverviewPayload(race, stints, channelId, raceShareFormat.value) }
        DiscordShareDialog(
            title = "Share Race Overview",
            onDismissRequest = { raceToShareToDiscord.value = null },
            optionsContent = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        RaceShareFormat.entries.forEach { format ->
                            val label = if (format == RaceShareFormat.IMAGE_ONLY) "Image" else "Text"
                            // The selected format shows as a filled button with no action. The
                            // others are outlined and select their format when tapped.
                            if (raceShareFormat.value == format) Button(onClick = {}) { Text(label) }
                            else OutlinedButton(onClick = { raceShareFormat.value = format }) { Text(label) }
                        }
                    }
                    // Copy Image runs copyRaceOverviewImage with the payload builder. When its
                    // feedback text is set, it replaces the button label.
                    OutlinedButton(onClick = { coroutineScope.launch { copyRaceOverviewImage(buildPayload, copyImageFeedback) } }) {
                        Text(copyImageFeedback.value ?: "Copy Image")
                    }
                }
            },
            onConfirmShare = { channelId, onResult ->
                coroutineScope.launch { shareRaceOverviewToDiscord(buildPayload, channelId, onResult, raceShareFormat) }
            }
        )
    }
    // Prune, patch delete and clear-all each wait for a confirm before their helper is launched.
    if (showPruneConfirm.value) {
        ConfirmDialog(
            "Prune Unused Laps",
            "Per track, keeps the reference laps, the three fastest laps with and without unlimited fuel and each car's fastest lap; deletes the rest and laps on unnamed tracks.",
            onDismiss = { showPruneConfirm.value = false }
        ) {
            coroutineScope.launch {
                // Reference lap ids are taken from the mapping's values as a set. The fuel
                // fraction function is passed along so the prune can tell laps apart by fuel.
                pruneUnusedSavedLaps(
                    lapDao, savedLaps, refLapMapping.value.values.toSet(), getLapFuelFraction, showPruneConfirm, coroutineScope, stintDao, raceDao,
                    uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces
                )
            }
        }
    }
    if (showDeletePreviousPatchesConfirm.value) {
        // With no known current patch, the filter matches nothing. The dialog then counts 0 laps
        // and shows "?" for the patch.
        val currentPatch = GtPatchHistoryManager.currentPatchVersion
        val previousPatchLaps = savedLaps.value.filter { currentPatch != null && it.displayPatchVersion != currentPatch }
        ConfirmDialog(
            "Delete Previous Patch Laps",
            "Delete ${previousPatchLaps.size} laps recorded before patch ${currentPatch ?: "?"}?",
            onDismiss = { showDeletePreviousPatchesConfirm.value = false }
        ) {
            coroutineScope.launch {
                PreviousPatchLapsDeleter(
                    previousPatchLaps, lapDao, showDeletePreviousPatchesConfirm, coroutineScope, stintDao, raceDao, savedLaps, uniqueTracks,
                    uniqueCars, storageStats, persistentStints, savedRaces
                )()
            }
        }
    }
    if (showClearAllConfirm.value) {
        // Laps whose ids are in the reference mapping's values are passed to the helper as the set
        // to keep.
        ConfirmDialog("Clear Unreferenced Laps", "Delete every lap that is not a reference lap, with its telemetry file?", onDismiss = { showClearAllConfirm.value = false }) {
            coroutineScope.launch {
                clearUnreferencedLaps(
                    lapDao, savedLaps, refLapMapping.value.values.toSet(), showClearAllConfirm, coroutineScope, stintDao, raceDao,
                    uniqueTracks, uniqueCars, storageStats, persistentStints, savedRaces
                )
            }
        }
    }
}

/** A track's name over its laps, with the lap count, its full leaderboard and the rename. */
@Composable
private fun TrackHeader(track: String, lapCount: Int, onOpen: () -> Unit, onRename: (String) -> Unit) {
    // The track name and the Leaderboard button both call onOpen. Rename passes the name as
    // displayed.
    Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            track,
            modifier = Modifier.clickable(onClick = onOpen).pointerHoverIcon(PointerIcon.Hand),
            color = Color(0xFF38BDF8),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Text("  $lapCount laps", color = Color.Gray, fontSize = 13.sp)
        Spacer(modifier = Modifier.weight(1f))
        TextButton(onClick = onOpen) { Text("Leaderboard") }
        TextButton(onClick = { onRename(track) }) { Text("Rename") }
    }
}

/**
 * Grey placeholder text for a tab or section with nothing to list.
 */
@Composable
private fun EmptyHistoryText(text: String) {
    Text(text, modifier = Modifier.fillMaxWidth().padding(24.dp), color = Color.Gray, fontSize = 14.sp)
}

/** Stints / Races switch, and the stint selection with its Group and Save as Race actions. */
@Composable
private fun HistoryToolbar(
    historySubView: MutableState<Int>,
    isStintSelectionMode: MutableState<Boolean>,
    selectedStintIds: MutableList<String>,
    onGroup: () -> Unit,
    onSaveRace: () -> Unit
) {
    // The current sub-view shows as a filled button with no action. The Group and Save actions
    // appear only in the Stints view.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        listOf("Stints", "Races").forEachIndexed { index, label ->
            if (historySubView.value == index) Button(onClick = {}) { Text(label) }
            else OutlinedButton(onClick = { historySubView.value = index }) { Text(label) }
        }
        if (historySubView.value == 0) {
            // Toggling selection clears the selected ids both when entering and when leaving the
            // mode.
            OutlinedButton(onClick = {
                isStintSelectionMode.value = !isStintSelectionMode.value
                selectedStintIds.clear()
            }) { Text(if (isStintSelectionMode.value) "Cancel Selection" else "Select Stints") }
            if (isStintSelectionMode.value) {
                // Group needs two or more selected stints. Save as Race needs at least one.
                Button(onClick = onGroup, enabled = selectedStintIds.size >= 2) { Text("Group Selected (${selectedStintIds.size})") }
                Button(onClick = onSaveRace, enabled = selectedStintIds.isNotEmpty()) { Text("Save as Race") }
            }
        }
    }
}

@Composable
private fun StorageTab(
    stats: StorageStats,
    lapCount: Int,
    stintCount: Int,
    raceCount: Int,
    showPruneConfirm: MutableState<Boolean>,
    showClearAllConfirm: MutableState<Boolean>,
    showDeletePreviousPatchesConfirm: MutableState<Boolean>
) {
    // Bytes to megabytes with one decimal: 5,242,880 bytes gives "5.0 MB".
    val mb = { bytes: Long -> "%.1f MB".format(bytes / (1024.0 * 1024.0)) }
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Storage", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("$lapCount laps • $stintCount stints • $raceCount races", color = Color.LightGray)
        Text("Lap files: ${mb(stats.appUsageBytes)}", color = Color(0xFF38BDF8), fontWeight = FontWeight.Bold)
        Text("Free on device: ${mb(stats.deviceFreeBytes)} of ${mb(stats.deviceTotalBytes)}", color = Color.LightGray)
        Text(stats.storagePath, color = Color.Gray, fontSize = 12.sp)
        Spacer(modifier = Modifier.height(8.dp))
        // These buttons only raise flags. The screen draws the matching confirm dialogs.
        Button(onClick = { showPruneConfirm.value = true }) { Text("Prune Unused Laps") }
        Button(onClick = { showDeletePreviousPatchesConfirm.value = true }) { Text("Delete Previous Patch Laps") }
        Button(onClick = { showClearAllConfirm.value = true }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))) {
            Text("Clear Unreferenced Laps")
        }
    }
}

@Composable
private fun ConfirmDialog(title: String, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Confirm only calls onConfirm. Closing is left to the caller resetting its own flag or
    // holder.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { Button(onClick = onConfirm, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))) { Text("Confirm") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun TextInputDialog(title: String, text: String, input: MutableState<String>, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The field writes straight into the caller's holder, so the typed text is already in that
    // state when Save runs.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                Text(text)
                OutlinedTextField(value = input.value, onValueChange = { input.value = it }, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = { Button(onClick = onConfirm) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun RaceFields(
    title: MutableState<String>,
    positionText: MutableState<String>,
    notes: MutableState<String>,
    videoUrl: MutableState<String>,
    qualiVideoUrl: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The finish position is free text. SaveRaceDialog parses it with toIntOrNull, so text
        // that is not a number saves no position.
        OutlinedTextField(title.value, { title.value = it }, label = { Text("Race Title") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(positionText.value, { positionText.value = it }, label = { Text("Finish Position") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(notes.value, { notes.value = it }, label = { Text("Notes") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(videoUrl.value, { videoUrl.value = it }, label = { Text("Race Video URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(qualiVideoUrl.value, { qualiVideoUrl.value = it }, label = { Text("Qualifying Video URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Race details and a role for each selected stint (the earliest gets Race Stint 1, the next 2 and so
 * on); unticking a stint leaves it out of the race.
 */
@Composable
private fun SaveRaceDialog(
    stints: List<SavedStintGroup>,
    onDismiss: () -> Unit,
    onSave: (String, Int?, String?, String?, String?, Map<String, String>) -> Unit
) {
    // Sorted by start date, so the earliest stint is listed first and gets race stint index 1.
    val ordered = remember(stints) { stints.sortedBy { it.startDate } }
    // Each stint starts with the role forRaceStintIndex gives for its 1-based position. The map is
    // rebuilt when the stint list changes. StintItemContent is given this map to edit, and Save
    // sends its roles as codes keyed by stint id.
    val selectedStintRoles = remember(stints) {
        mutableStateMapOf<String, StintRaceRole>().apply {
            ordered.forEachIndexed { index, stint -> put(stint.stintId, StintRaceRole.forRaceStintIndex(index + 1)) }
        }
    }
    // The title defaults to the earliest stint's track followed by " Race", or to empty when there
    // are no stints. Save falls back to "Race" when the title is blank.
    val title = remember { mutableStateOf(ordered.firstOrNull()?.let { "${it.trackName} Race" }.orEmpty()) }
    val positionText = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val videoUrl = remember { mutableStateOf("") }
    val qualiVideoUrl = remember { mutableStateOf("") }
    // Rebuilt on each recomposition with the current ordered list and role map.
    val stintItem = StintItemContent(ordered, selectedStintRoles)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Save Race") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                RaceFields(title, positionText, notes, videoUrl, qualiVideoUrl)
                // Capped at 260 dp tall, so a long stint list scrolls inside the dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 260.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(ordered.size, key = { ordered[it].stintId }) { index -> stintItem(this, index) }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSave(
                        title.value.trim().ifEmpty { "Race" }, positionText.value.trim().toIntOrNull(), notes.value.trim().ifEmpty { null },
                        videoUrl.value.trim().ifEmpty { null }, qualiVideoUrl.value.trim().ifEmpty { null },
                        selectedStintRoles.mapValues { it.value.code }
                    )
                },
                enabled = selectedStintRoles.isNotEmpty()
            ) { Text("Save Race") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
