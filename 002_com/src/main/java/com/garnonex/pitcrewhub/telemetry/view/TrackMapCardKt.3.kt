/*
 * Builds the rows of a track layout picker inside a lazy list and supplies small read and write
 * helpers over the picker's MutableState holders and TrackMapState fields. Each row click writes
 * into shared states (selected track, picker visibility, info expansion, expand timer key), so the
 * caller owns those holders and must pass the same instances it reads elsewhere. Both lists are
 * recomputed from the current search query and candidate list every time the list content is
 * built.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.model.GT7TrackRepository
import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

/**
 * Forwards new search text into the query state, which both filters in addTrackLists read on their
 * next build.
 */
private fun writeSearchQueryChanged(searchQuery: MutableState<String>, it: String) {
    writeSearchQuery(searchQuery, it)
}

// Fills the layout picker: an optional reset entry, the candidate layouts and then all
// known tracks, both lists filtered by the search query.
private fun LazyListScope.addTrackLists(
    searchQuery: MutableState<String>,
    userSelectedTrack: MutableState<TrackMetadata?>,
    showLayoutPicker: MutableState<Boolean>,
    isTrackInfoExpanded: MutableState<Boolean>,
    expandTimerKey: MutableState<Int>,
    candidateTracks: MutableState<List<TrackMetadata>>,
    displayTrack: TrackMetadata,
    onManualTrackSelected: Function1<TrackMetadata, Unit>
) {
    // The reset row appears only while a manual choice exists and the query is empty. A query of
    // only spaces hides it, even though the filters below treat such a query as no filter. Reset
    // clears the choice but, unlike the track rows, does not call onManualTrackSelected.
    if (readUserSelectedTrack(userSelectedTrack) != null && readSearchQuery(searchQuery).isEmpty()) {
        item {
            Text(
                text = "↺ Reset to Auto-Detected Layout",
                modifier = Modifier
                    .fillParentMaxWidth()
                    .clickable(onClick = {
                        writeUserSelectedTrack(userSelectedTrack, null)
                        writeShowLayoutPicker(showLayoutPicker, false)
                        writeTrackInfoExpanded(isTrackInfoExpanded, true)
                        writeExpandTimerKey(
                            expandTimerKey,
                            readExpandTimerKey(expandTimerKey) + 1
                        )
                    })
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(horizontal = 4.dp, vertical = 10.dp),
                color = Color(4294688548L),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            HorizontalDivider(color = Color.Gray.copy(alpha = 0.3f))
        }
    }
    val query = readSearchQuery(searchQuery)
    val candidates = readCandidateTracks(candidateTracks)
    // Matching is a case-insensitive substring test on nameLong, so the query "ab" keeps a name
    // like "xABy". A blank query keeps every candidate in its given order.
    val filteredCandidates = if (query.isBlank())
        candidates else candidates.filter { it -> it.nameLong.contains(query, true) }
    // The header, rows and trailing divider are emitted only when at least one candidate survives
    // the filter, so an empty candidate list leaves no section at all.
    if (filteredCandidates.isNotEmpty()) {
        item {
            Text(
                text = "Detected Layouts",
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                color = Color.Gray,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // A row is highlighted by equality with displayTrack, the track the caller passes in,
        // which need not be the one in userSelectedTrack.
        items(filteredCandidates) { track ->
            val isSelected = track == displayTrack
            // Each click closes the picker, expands the track info and raises expandTimerKey by
            // one (4 becomes 5). Its value therefore differs after every pick, even when the same
            // track is chosen twice.
            Text(
                text = track.nameLong,
                modifier = Modifier
                    .fillParentMaxWidth()
                    .clickable(onClick = {
                        writeUserSelectedTrack(userSelectedTrack, track)
                        writeShowLayoutPicker(showLayoutPicker, false)
                        writeTrackInfoExpanded(isTrackInfoExpanded, true)
                        writeExpandTimerKey(
                            expandTimerKey,
                            readExpandTimerKey(expandTimerKey) + 1
                        )
                        onManualTrackSelected(track)
                    })
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                color = if (isSelected) Color(4294688548L) else Color.White,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
            )
        }
        item {
            HorizontalDivider(color = Color.Gray.copy(alpha = 0.3f))
        }
    }
    // The full catalog is sorted by nameLong on every build using String ordering, which is
    // case-sensitive. Tracks already listed as candidates appear again here, because nothing
    // removes them.
    val sortedAllTracks = GT7TrackRepository.allTracks.sortedBy { it.nameLong }
    // Reads the query a second time; within one build this is the same text the candidate filter
    // used.
    val allQuery = readSearchQuery(searchQuery)
    val filteredAllTracks = if (allQuery.isBlank())
        sortedAllTracks else sortedAllTracks.filter { it -> it.nameLong.contains(allQuery, true) }
    if (filteredAllTracks.isNotEmpty()) {
        item {
            Text(
                text = "All Tracks",
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                color = Color.Gray,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // These rows use the same highlight rule and the same click writes as candidate rows,
        // ending with onManualTrackSelected.
        items(filteredAllTracks) { track ->
            val isSelected = track == displayTrack
            Text(
                text = track.nameLong,
                modifier = Modifier
                    .fillParentMaxWidth()
                    .clickable(onClick = {
                        writeUserSelectedTrack(userSelectedTrack, track)
                        writeShowLayoutPicker(showLayoutPicker, false)
                        writeTrackInfoExpanded(isTrackInfoExpanded, true)
                        writeExpandTimerKey(
                            expandTimerKey,
                            readExpandTimerKey(expandTimerKey) + 1
                        )
                        onManualTrackSelected(track)
                    })
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                color = if (isSelected) Color(4294688548L) else Color.White,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

/**
 * The accessors below only read or assign a value. Assigning a Compose MutableState lets
 * composables that read it recompose.
 */
private fun readSearchQuery(searchQuery: MutableState<String>): String {
    return searchQuery.value
}

private fun writeSearchQuery(searchQuery: MutableState<String>, s: String) {
    searchQuery.value = s
}

/**
 * Read and write the prevLap field of the TrackMapState object passed in.
 */
private fun readPrevLap(prevLap: TrackMapState): Int {
    return prevLap.prevLap
}

private fun writePrevLap(prevLap: TrackMapState, i: Int) {
    prevLap.prevLap = i
}

/**
 * Read and write the Float recordedLapLengthMeters field of the given TrackMapState.
 */
private fun readRecordedLapLengthMeters(recordedLapLengthMeters: TrackMapState): Float {
    return recordedLapLengthMeters.recordedLapLengthMeters
}

private fun writeRecordedLapLengthMeters(recordedLapLengthMeters: TrackMapState, f: Float) {
    recordedLapLengthMeters.recordedLapLengthMeters = f
}

private fun readUserSelectedTrack(userSelectedTrack: MutableState<TrackMetadata?>): TrackMetadata? {
    return userSelectedTrack.value
}

/**
 * Internal rather than private, so other files in this module can set or clear the manual choice.
 * The reset row passes null here to clear it.
 */
internal fun writeUserSelectedTrack(
    userSelectedTrack: MutableState<TrackMetadata?>,
    metadata: TrackMetadata?
) {
    userSelectedTrack.value = metadata
}

/**
 * Accessors for the auto-detected track holder; null is a valid stored value.
 */
private fun readAutoDetectedTrack(autoDetectedTrack: MutableState<TrackMetadata?>): TrackMetadata? {
    return autoDetectedTrack.value
}

private fun writeAutoDetectedTrack(
    autoDetectedTrack: MutableState<TrackMetadata?>,
    metadata: TrackMetadata?
) {
    autoDetectedTrack.value = metadata
}

/**
 * The candidate list is replaced whole on write, never changed in place, and addTrackLists filters
 * it through this reader.
 */
private fun readCandidateTracks(candidateTracks: MutableState<List<TrackMetadata>>): List<TrackMetadata> {
    return candidateTracks.value
}

private fun writeCandidateTracks(
    candidateTracks: MutableState<List<TrackMetadata>>,
    list: List<TrackMetadata>
) {
    candidateTracks.value = list
}

private fun readShowLayoutPicker(showLayoutPicker: MutableState<Boolean>): Boolean {
    return showLayoutPicker.value
}

/**
 * Internal like writeUserSelectedTrack; addTrackLists passes false on every row click to close the
 * picker.
 */
internal fun writeShowLayoutPicker(showLayoutPicker: MutableState<Boolean>, z: Boolean) {
    showLayoutPicker.value = z
}

/**
 * Returns the current value of the hasCheckedEntry flag holder.
 */
private fun readHasCheckedEntry(hasCheckedEntry: MutableState<Boolean>): Boolean {
    return hasCheckedEntry.value
}
