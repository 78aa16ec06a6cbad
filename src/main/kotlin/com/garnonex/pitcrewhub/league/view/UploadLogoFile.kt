package com.garnonex.pitcrewhub.league.view

import com.garnonex.pitcrewhub.pickImageFileBase64

/** Lets the user pick a logo image and hands it on as a data URI; a cancelled pick hands on nothing. */
suspend fun uploadLogoFile(onPicked: (String) -> Unit) {
    pickImageFileBase64()?.let(onPicked)
}
