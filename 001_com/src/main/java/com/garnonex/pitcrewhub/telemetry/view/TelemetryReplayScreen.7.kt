/*
 * Provides the replay screen's layout menu, which lists each replayable lap with a checkbox
 * showing whether it is among the active cards. Clicking an item starts a coroutine. To check an
 * item, it may render simulation frames on a background dispatcher, register them, and add the
 * card according to the layout's limits. To uncheck one, it removes the card, asks the shared
 * simulation state to cancel, and drops the cached frames. A set of lap ids shared across the
 * process keeps two toggles of the same lap from overlapping. A small title column shows the
 * screen title, the car name and the lap time.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.data.SavedLapEntity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * A thread-safe set of lap ids with a toggle in progress. It is top-level, so every menu instance
 * shares it, and add returns false while a toggle for that id is still running.
 */
private val togglesInFlight: MutableSet<Any> = ConcurrentHashMap.newKeySet()

/**
 * Holds the menu's open flag in the caller's showLayoutMenu, and toggles in the caller's
 * activeCards list. Changes to either recompose the caller too.
 */
@Composable
private fun RowScope.LayoutMenuButton(
    maximizedCardId: MutableState<String?>,
    showLayoutMenu: MutableState<Boolean>,
    isTablet: Boolean,
    allPossibleReplayCards: List<SavedLapEntity>,
    activeCards: SnapshotStateList<SavedLapEntity>,
    isTabletLayout: Boolean,
    coroutineScope: CoroutineScope
) {
    // While a card is maximized, this composable emits nothing, so the layout menu cannot change
    // cards.
    if (maximizedCardId.value == null) {
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { showLayoutMenu.value = true },
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
            ) {
                Icon(
                    Icons.Default.GridView,
                    contentDescription = "Layout Options",
                    tint = Color.White
                )
            }

            DropdownMenu(
                expanded = showLayoutMenu.value,
                onDismissRequest = { showLayoutMenu.value = false },
                modifier = Modifier.background(Color(0xFF1E293B)).border(1.dp, Color.DarkGray).width(260.dp)
            ) {
                Text("Replay Data Streams",
                    color = Color.Gray,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                // isChecked is read at composition time and drives only the text colour and
                // checkbox icon. The click handler reads the list again, because it may have
                // changed before the coroutine runs.
                allPossibleReplayCards.forEach { item ->
                    val isChecked = activeCards.any { it.lapId == item.lapId }

                    DropdownMenuItem(
                        text = { Text(item.carName, color = if (isChecked) Color.White else Color.LightGray) },
                        leadingIcon = {
                            Icon(
                                imageVector = if (isChecked) Icons.Rounded.CheckBox else Icons.Rounded.CheckBoxOutlineBlank,
                                contentDescription = null,
                                tint = if (isChecked) Color(0xFF86BC25) else Color.Gray,
                                modifier = Modifier.size(20.dp)
                            )
                        },
                        onClick = {
                            coroutineScope.launch {
                                // A second click on the same lap before the first finishes is
                                // dropped, not queued. The matching remove is in the finally
                                // block, so the id is freed on every exit path.
                                if (!togglesInFlight.add(item.lapId)) return@launch
                                // Figure out what we are trying to toggle
                                val currentlyChecked = activeCards.any { it.lapId == item.lapId }
                                // This is read once before any rendering. If another path
                                // registers a simulation for this lap while rendering runs, this
                                // toggle still writes its own frames.
                                val simulationExists = SharedSimulationState.activeSimulations.containsKey(item.lapId)

                                try {
                                    if (!currentlyChecked) {
                                        // --- CHECKING BOX ---
                                        // Only inject stream data if no simulation exists yet and we have a stream
                                        if (
                                            !simulationExists &&
                                            item.streamData.isNotEmpty()
                                        ) {
                                            // Render full gauge matrices natively right as we click
                                            val frames = withContext(Dispatchers.Default) {
                                                // Frame rendering runs on Dispatchers.Default, so
                                                // the heavy work does not block the dispatcher of
                                                // coroutineScope.
                                                val loaded = RenderEngine.preRenderSimulationSnapshots(item.streamData, item.leftModel, item.rightModel)
                                                // Only when isTablet is true are the rendered frames
                                                // passed through buildTabletCacheState. Otherwise
                                                // they are used as they come back.
                                                if (isTablet) {
                                                    RenderEngine.buildTabletCacheState(loaded, item.leftModel, item.rightModel)
                                                } else {
                                                    loaded
                                                }
                                            }

                                            // Register the rendered frames with the shared simulation state
                                            SharedSimulationState.updateSimulation(item.lapId, frames)
                                            // The same frames go both to the shared simulation
                                            // state and to the entity, so an uncheck can release
                                            // the entity's copy.
                                            item.cacheUiFrames = frames
                                            // streamData is kept so a later check of this item
                                            // can render the frames again.
                                        }

                                        // Even when no card is added, the frames rendered above
                                        // stay registered. In a tablet layout with 3 active cards,
                                        // checking a fourth item renders and registers its frames,
                                        // but loadRecommendedReplay is not called.
                                        if (isTabletLayout) {
                                            if (activeCards.size < 3) loadRecommendedReplay(activeCards, item, allPossibleReplayCards)
                                        } else {
                                            // In a non-tablet layout, an item is added only to an
                                            // empty list, so at most one card is active. Checking
                                            // a second item while one is active adds nothing.
                                            if (activeCards.isEmpty()) activeCards.add(item)
                                        }

                                    } else {
                                        // --- UNCHECKING BOX ---
                                        activeCards.removeAll { it.lapId == item.lapId }

                                        // Issue cancellation if a memory worker is running.
                                        SharedSimulationState.cancelSimulation(item.lapId)

                                        // Runs on Dispatchers.Default, off the dispatcher of
                                        // coroutineScope, when the cached frames are released.
                                        withContext(Dispatchers.Default) {
                                            // Only the entity's frame reference is cleared here.
                                            // Whatever cancelSimulation did with the shared
                                            // state's copy is left to that call.
                                            item.cacheUiFrames = null
                                        }

                                        // This line logs only on the uncheck path, after the card
                                        // is removed and its frames are cleared.
                                        Log.d("telementry", "deattached item")
                                    }
                                } catch (throwable: Throwable) {
                                    // If the error was a CancellationException, rethrow it so Kotlin coroutines work correctly!
                                    if (throwable is CancellationException) throw throwable

                                    // If it was an Error (like OutOfMemoryError), log it and stop.
                                    Log.e("SimCrash", "Simulation crashed: ${throwable.message}")
                                } finally {
                                    // Without this removal, a lap whose toggle threw or was
                                    // cancelled would stay in the set, and every later click on it
                                    // would be ignored.
                                    togglesInFlight.remove(item.lapId)
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Stacks the screen title above a smaller line that joins the car name and an already formatted
 * lap time with a bullet separator. It does no formatting of the time itself.
 */
@Composable
private fun LapTitleColumn(screenTitle: String, lap: SavedLapEntity, formattedLapTime: String) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(screenTitle, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)

        // Whatever formattedLapTime holds is inserted verbatim after "Lap Time: ". An empty string
        // leaves the label with no value after it.
        Text(
            text = "${lap.carName}  •  Lap Time: ${formattedLapTime}",
            color = Color(0xFF38BDF8),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
