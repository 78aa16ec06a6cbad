/*
 * Prepares the add/edit dialog for an existing driver: invoking it marks the driver as being
 * edited, copies its fields into the dialog's input states, then opens the dialog.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.LeagueDriver

internal class EditDriverAction(
    private val driver: LeagueDriver,
    private val editingDriver: MutableState<LeagueDriver?>,
    private val inputPsnHandle: MutableState<String>,
    private val inputPsnName: MutableState<String>,
    private val inputDiscordHandle: MutableState<String>,
    private val inputDiscordName: MutableState<String>,
    private val inputCountryCode: MutableState<String>,
    private val inputRaceNumber: MutableState<String>,
    private val inputRole: MutableState<String>,
    private val inputStatus: MutableState<String>,
    private val showAddEditDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingDriver.value = driver
        inputPsnHandle.value = driver.psnHandle
        // Nullable driver fields become empty strings so the text inputs never hold null;
        // psnHandle, role and status are copied unchanged.
        inputPsnName.value = driver.psnName ?: ""
        inputDiscordHandle.value = driver.discordHandle ?: ""
        inputDiscordName.value = driver.discordName ?: ""
        inputCountryCode.value = driver.countryCode ?: ""
        inputRaceNumber.value = driver.raceNumber ?: ""
        inputRole.value = driver.role
        inputStatus.value = driver.status
        // Set last, so the dialog opens only once every input holds this driver's values.
        showAddEditDialog.value = true
    }
}
