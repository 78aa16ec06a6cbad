/*
 * Takes no arguments and writes its bound stint into the shared comment-dialog state, replacing
 * any earlier value.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

class OpenCommentDialog(private val stint: SavedStintGroup, private val stintForCommentDialog: MutableState<SavedStintGroup?>) : Function0<Unit> {
    override fun invoke() {
        stintForCommentDialog.value = stint
    }
}
