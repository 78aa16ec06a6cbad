package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.pickImageFileBase64

suspend fun pickLogoAction(
    editLeagueUploadedLogo: MutableState<String?>
) {
    // A null result leaves the current logo unchanged.
    pickImageFileBase64()?.let { editLeagueUploadedLogo.value = it }
}
