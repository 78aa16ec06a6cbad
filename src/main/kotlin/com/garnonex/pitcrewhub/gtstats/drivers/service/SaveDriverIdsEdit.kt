/*
 * A suspend function object on MutablePreferences that replaces the SAVED_DRIVER_IDS entry with
 * the user ids of the given profiles.
 */
package com.garnonex.pitcrewhub.gtstats.drivers.service

import androidx.datastore.preferences.core.MutablePreferences
import com.garnonex.pitcrewhub.data.PlayerProfileEntity

internal class SaveDriverIdsEdit(
    private val service: DriverManagementService,
    private val existingProfiles: List<PlayerProfileEntity>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(editPrefs: MutablePreferences) {
        // The whole set is overwritten, not merged. Profiles with user ids "a", "b", "a" store
        // {"a", "b"}, and an empty list stores an empty set.
        editPrefs[service.SAVED_DRIVER_IDS] = existingProfiles.map { it.userId }.toSet()
    }
}
