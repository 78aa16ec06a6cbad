/*
 * Action that writes 1 into the shared activeTab state each time it is invoked.
 */
package com.garnonex.pitcrewhub.auth.view

import androidx.compose.runtime.MutableState

private class SelectAddByUrlTabAction(
    private val activeTab: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        activeTab.value = 1
    }
}
