/*
 * On each emission from a flow, switches the current user to Guest and raises the
 * session-superseded dialog; the emitted Unit carries no data.
 */
package com.garnonex.pitcrewhub

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class SessionSupersededCollector(
    private val currentUsernameDelegate: MutableState<String?>,
    private val showSessionSupersededDialogDelegate: MutableState<Boolean>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        currentUsernameDelegate.value = "Guest"
        showSessionSupersededDialogDelegate.value = true
    }
}
