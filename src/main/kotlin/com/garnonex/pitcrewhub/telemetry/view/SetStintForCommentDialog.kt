/*
 * Argument-taking counterpart of OpenCommentDialog: writes whichever stint it is called with into
 * the comment-dialog state.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.MutableState

class SetStintForCommentDialog(private val stintForCommentDialog: MutableState<SavedStintGroup?>) : Function1<SavedStintGroup, Unit> {
    override fun invoke(stint: SavedStintGroup) {
        stintForCommentDialog.value = stint
    }
}
