/*
 * Lets the user pick a CSV file and parses it into driver rows. When any rows result, it stages
 * them with the selected league and opens a preview dialog; file or parse failures become an error
 * message.
 */
package com.garnonex.pitcrewhub.league.view

import androidx.compose.runtime.MutableState
import com.garnonex.pitcrewhub.league.model.DriverImportRow
import com.garnonex.pitcrewhub.league.model.League
import com.garnonex.pitcrewhub.league.service.CsvDriverParser
import com.garnonex.pitcrewhub.pickCsvFileContent
import kotlinx.coroutines.CoroutineScope

internal suspend fun importCsvDrivers(
    parsedCsvRows: MutableState<List<DriverImportRow>>,
    selectedLeague: MutableState<League?>,
    targetCsvLeague: MutableState<League?>,
    coroutineScope: CoroutineScope,
    showCsvPreviewDialog: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    try {
        val csvContent = pickCsvFileContent()
        // A null or blank result ends the call without setting any message.
        if (!csvContent.isNullOrBlank()) {
            val rows = CsvDriverParser.parse(csvContent)
            if (rows.isNotEmpty()) {
                parsedCsvRows.value = rows
                // The league is copied now, so a later change of selection does not change the
                // import target.
                targetCsvLeague.value = selectedLeague.value
                // Flag loads are started for every row's country code before the preview opens.
                rows.forEach { loadFlag(coroutineScope, it.countryCode) }
                showCsvPreviewDialog.value = true
            } else {
                errorMessage.value = "No valid driver rows found in CSV file."
            }
        }
    } catch (e: Exception) {
        errorMessage.value = "Failed to read CSV: ${e.message}"
    }
}
