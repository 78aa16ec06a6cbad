/*
 * Click handler that records its lap in shared state as the lap awaiting deletion.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

private class DeleteLapClick(
    private val displayLap: DisplayableCloudLap,
    private val lapToDelete: MutableState<DisplayableCloudLap?>
) : () -> Unit {
    override fun invoke() {
        lapToDelete.value = displayLap
    }
}
