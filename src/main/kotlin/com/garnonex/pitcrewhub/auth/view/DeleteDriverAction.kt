/*
 * Callback that, when invoked, passes the captured driver's userId to the delete handler.
 */
package com.garnonex.pitcrewhub.auth.view

import com.garnonex.pitcrewhub.data.PlayerProfileEntity

private class DeleteDriverAction(
    private val onDeleteDriver: (String) -> Unit,
    private val driver: PlayerProfileEntity,
) : () -> Unit {
    override fun invoke() {
        onDeleteDriver(driver.userId)
    }
}
