/*
 * Renders one cloud lap search result as a Compose row, with lap details on the left and action
 * buttons on the right. The class is built from the lap's display data, its DTO, a coroutine scope
 * and several MutableState holders owned by the caller. Of those holders it reads only the
 * logged-in Discord id. It passes the rest to CloudSearchLapAction objects, which serve as the
 * buttons' click handlers. Calling invoke inside a column draws the row: share and delete appear
 * only for the lap's uploader, and download appears for everyone.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.pitcrewhub.telemetry.api.TelemetryLapDto
import com.garnonex.pitcrewhub.telemetry.api.UserSearchDto
import kotlinx.coroutines.CoroutineScope

/**
 * displayLap supplies the track and car names, and dto supplies the uploader, time and date. Each
 * state holder is passed through unchanged so the actions can update the caller's UI state.
 */
internal class CloudSearchLapContent(
    private val displayLap: DisplayableCloudLap,
    private val dto: TelemetryLapDto,
    private val coroutineScope: CoroutineScope,
    private val loggedInDiscordIdState: MutableState<String?>,
    private val lapToManageState: MutableState<DisplayableCloudLap?>,
    private val isLoadingSharesState: MutableState<Boolean>,
    private val friendsState: MutableState<List<UserSearchDto>>,
    private val currentSharesState: MutableState<Set<String>>,
    private val lapToDeleteState: MutableState<DisplayableCloudLap?>,
    private val downloadErrorState: MutableState<String?>,
    private val downloadSuccessMsgState: MutableState<String?>,
    private val searchResultsState: MutableState<List<DisplayableCloudLap>>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope): Unit = with(columnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives this column all the width left after the buttons, which keeps the
            // buttons pinned against the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayLap.trackName,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(text = displayLap.carName, color = Color.LightGray, fontSize = 14.sp)
                Spacer(modifier = Modifier.height(6.dp))
                // Falls back to the raw uploaderDiscordId when the uploader has no global name.
                Text(
                    text = "Uploader: ${dto.uploaderGlobalName ?: dto.uploaderDiscordId}",
                    color = Color(0xFF94A3B8),
                    fontSize = 12.sp
                )
                Spacer(modifier = Modifier.height(2.dp))
                // The millisecond lap time is converted with toInt before formatLapTime formats
                // it.
                Text(text = "Time: ${formatLapTime(dto.lapTimeMs.toInt())}", color = Color(0xFF38BDF8))
                // createdAt is shown exactly as it comes on the DTO, with no formatting.
                Text(text = "Date: ${dto.createdAt}", color = Color.Gray, fontSize = 12.sp)
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Only the uploader may manage sharing or delete the lap
                if (dto.uploaderDiscordId == loggedInDiscordIdState.value) {
                    IconButton(
                        onClick = remember(displayLap, coroutineScope, dto) {
                            CloudSearchLapAction.ShareLapAction(displayLap, coroutineScope, lapToManageState, dto, isLoadingSharesState, friendsState, currentSharesState)
                        },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                    ) { Icon(Icons.Default.Share, contentDescription = "Share") }

                    IconButton(
                        onClick = remember(displayLap) {
                            CloudSearchLapAction.DeleteLapAction(displayLap, lapToDeleteState)
                        },
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                    ) { Icon(Icons.Default.Delete, contentDescription = "Delete") }
                }

                // Download is shown for every result whatever its uploader, and its action is
                // rebuilt only when the scope or dto changes.
                IconButton(
                    onClick = remember(coroutineScope, dto) {
                        CloudSearchLapAction.DownloadLapAction(coroutineScope, dto, downloadErrorState, downloadSuccessMsgState, searchResultsState)
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                ) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Download") }

            }
        }
    }
}
