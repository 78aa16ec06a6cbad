/*
 * Scrolls the settings screen to the first section matching the user's search text, ignoring case,
 * by passing the matched id and all scroll and highlight state on to jumpToSection.
 */
package com.garnonex.pitcrewhub

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun searchAndJumpToSection(
    availableSections: List<SettingsSectionItem>,
    searchQuery: MutableState<String>,
    coroutineScope: CoroutineScope,
    sectionOffsets: SnapshotStateMap<String, Float>,
    scrollState: ScrollState,
    parentY: MutableState<Float>,
    highlightedSectionId: MutableState<String?>
) {
    // The query is read before the delay, so edits made during the wait don't affect this call.
    val query = searchQuery.value.trim()
    // Blank or one-character queries (after trimming) stop here without delaying or scrolling.
    if (query.length < 2) return

    // Debounce before searching
    delay(250)
    
    // Only the first match in list order is used, even when several sections match.
    val matchingSection = availableSections.find { section ->
        section.title.contains(query, ignoreCase = true) || 
        section.headerTitle.contains(query, ignoreCase = true) ||
        section.description.contains(query, ignoreCase = true) || 
        section.keywords.any { it.contains(query, ignoreCase = true) }
    }
    matchingSection?.let { section ->
        jumpToSection(coroutineScope, sectionOffsets, scrollState, parentY, highlightedSectionId, section.id)
    }
}
