package com.garnonex.pitcrewhub.league.view

import com.garnonex.pitcrewhub.league.service.FlagIconService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Starts loading the flag of [countryCode] into FlagIconService's cache, which the rows showing it read. */
internal fun loadFlag(scope: CoroutineScope, countryCode: String?) {
    scope.launch { FlagIconService.loadFlag(countryCode, "https://backend.example") }
}
