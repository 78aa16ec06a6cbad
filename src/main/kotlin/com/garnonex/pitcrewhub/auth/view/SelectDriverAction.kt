/*
 * Passes the captured driver to the select callback. If isValid was false when the action was
 * built, it then sets activeTab to 1; otherwise the tab stays unchanged.
 */
package com.garnonex.pitcrewhub.auth.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.data.PlayerProfileEntity

private class SelectDriverAction(
    private val onSelectDriver: (PlayerProfileEntity) -> Unit,
    private val driver: PlayerProfileEntity,
    private val isValid: Boolean,
    private val activeTab: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        onSelectDriver(driver)
        if (!isValid) {
            activeTab.value = 1
        }
    }
}
