/*
 * Converts an integer driver rating into a letter tier, a tier color, an estimated point value and
 * the next tier's point target. It also builds a remembered DrTelemetryCardState whose initial
 * load starts once it enters composition. Descendant composables can read that state through the
 * composition local, which is null where none is provided.
 */
package com.garnonex.pitcrewhub.telemetry.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.garnonex.pitcrewhub.auth.SonyAuthService
import com.garnonex.pitcrewhub.auth.view.SonyAuthTargetTab
import com.garnonex.pitcrewhub.gtstats.drivers.service.DriverManagementService

val LocalDrTelemetryCardState = staticCompositionLocalOf<DrTelemetryCardState?> { null }

/**
 * Letters without a case, including the "E" that mapDrLevelFromInt returns for rating 1, get gray.
 */
fun getDrTierColor(dr: String): Color {
    return when (dr) {
        "D" -> Color(0xFF94A3B8)
        "C" -> Color(0xFF10B981)
        "B" -> Color(0xFF38BDF8)
        "A" -> Color(0xFFF59E0B)
        "A+" -> Color(0xFFA855F7)
        "S" -> Color(0xFFEC4899)
        else -> Color.Gray
    }
}

/**
 * Ratings outside 1 to 7 fall back to "D", the same letter as rating 2.
 */
fun mapDrLevelFromInt(rating: Int): String {
    return when (rating) {
        1 -> "E"
        2 -> "D"
        3 -> "C"
        4 -> "B"
        5 -> "A"
        6 -> "A+"
        7 -> "S"
        else -> "D"
    }
}

/**
 * Interpolates linearly inside the tier: rating 4 with ratio 0.5 gives 10000 + 0.5 × 19999 =
 * 19999.5, which is truncated to 19999.
 */
fun calculatePreciseDrValue(driverRating: Int, drPointRatio: Float): Int {
    val lowerBound = when (driverRating) {
        1 -> 0
        2 -> 0
        3 -> 4000
        4 -> 10000
        5 -> 30000
        6 -> 50000
        else -> 0
    }
    val tierWidth = when (driverRating) {
        1 -> 0
        2 -> 4000
        3 -> 5999
        4 -> 19999
        5 -> 19999
        6 -> 49999
        else -> 0
    }
    if (driverRating == 1) return 0
    return (lowerBound + drPointRatio * tierWidth).toInt()
}

/**
 * Ratings outside 1 to 7 return 0.
 */
fun getNextRankTargetPoints(currentDriverRating: Int): Int {
    return when (currentDriverRating) {
        1 -> 0
        2 -> 4000
        3 -> 10000
        4 -> 30000
        5 -> 50000
        6 -> 100000
        7 -> 150000
        else -> 0
    }
}

/**
 * Creates & remembers a [DrTelemetryCardState] scoped to the current composition.
 * Calls [DrTelemetryCardState.loadInitial] once (via LaunchedEffect).
 *
 * Usage inside any screen / composable that needs the DR card state:
 * ```kotlin
 * val drState = rememberDrTelemetryCardState(
 *     sonyAuthService = sonyAuthService,
 *     driverService = driverService,
 *     onUpdateCredentials = onUpdateCredentials
 * )
 * ```
 */
@Composable
fun rememberDrTelemetryCardState(
    sonyAuthService: SonyAuthService?,
    driverService: DriverManagementService?,
    onUpdateCredentials: ((SonyAuthTargetTab) -> Unit)?
): DrTelemetryCardState {
    val scope = rememberCoroutineScope()
    // Keyed on the three inputs, so changing any of them builds a new state instance.
    val state = remember(sonyAuthService, driverService, onUpdateCredentials) {
        DrTelemetryCardState(
            scope = scope,
            sonyAuthService = sonyAuthService,
            driverService = driverService,
            onUpdateCredentials = onUpdateCredentials
        )
    }

    // Keyed on the state, so loadInitial runs once per instance and runs again after the state is
    // rebuilt.
    LaunchedEffect(state) {
        state.loadInitial()
    }

    return state
}
