/*
 * Enforces a sliding-window limit of three acquisitions per sixty seconds, shared process-wide,
 * and publishes the outcome as a StateFlow for observers. tryAcquire drops timestamps older than
 * the window, then either records the current time or marks the state limited with a countdown. A
 * denied call starts a background ticker that recomputes the same state every second until a slot
 * frees up, then clears its own job reference.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.getCurrentTimeMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.ceil

/**
 * 3 clicks per minute, shared by all callers through this singleton.
 */
object GtSportRateLimiter {
    private const val MAX_CLICKS = 3
    private const val WINDOW_MS = 60_000L

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var tickerJob: Job? = null
    
    internal val _state = MutableStateFlow(RateLimitState())
    val state: StateFlow<RateLimitState> = _state.asStateFlow()

    /** Returns true if click is allowed; false if rate limit exceeded. Updates state. */
    fun tryAcquire(): Boolean {
        val now = getCurrentTimeMillis()
        var acquired = false
        
        // update may rerun this lambda under contention, so acquired is assigned in both branches
        // and ends up matching the attempt that was committed.
        _state.update { current ->
            val withinWindow = current.timestamps.filter { it >= now - WINDOW_MS }
            if (withinWindow.size < MAX_CLICKS) {
                val newTimestamps = withinWindow + now
                acquired = true
                current.copy(
                    isLimited = false,
                    availableClicks = MAX_CLICKS - newTimestamps.size,
                    timestamps = newTimestamps,
                    remainingCooldownSeconds = 0
                )
            } else {
                // Timestamps are appended in call order, so the first survivor is the oldest and
                // its expiry ends the cooldown; oldest at t=0 and now=2500 gives raw 57500, shown
                // as 58 seconds.
                val oldest = withinWindow.firstOrNull() ?: now
                val expiresAt = oldest + WINDOW_MS
                // The 1000 ms floor keeps the displayed countdown at one second or more while
                // still limited.
                val raw = (expiresAt - now).coerceAtLeast(1000L)
                // Ceil so we never show 0s when there are still seconds left (e.g. 58–59s)
                val seconds = ceil(raw / 1000.0).toInt().coerceIn(1, 60)
                acquired = false
                current.copy(
                    isLimited = true,
                    remainingCooldownSeconds = seconds,
                    availableClicks = 0,
                    timestamps = withinWindow
                )
            }
        }
        
        if (!acquired) {
            startCooldownTicker()
        }
        return acquired
    }

    private fun startCooldownTicker() {
        // Repeated denials reuse the running ticker instead of launching parallel loops.
        if (tickerJob?.isActive == true) return
        tickerJob = scope.launch {
            while (true) {
                val now = getCurrentTimeMillis()
                // Same pruning and ceil rounding as tryAcquire, so the countdown falls by one each
                // tick.
                _state.update { current ->
                    val withinWindow = current.timestamps.filter { it >= now - WINDOW_MS }
                    val limited = withinWindow.size >= MAX_CLICKS
                    val seconds = if (limited && withinWindow.isNotEmpty()) {
                        val expiresAt = withinWindow.first() + WINDOW_MS
                        val raw = (expiresAt - now).coerceAtLeast(1000L)
                        ceil(raw / 1000.0).toInt().coerceIn(1, 60)
                    } else 0
                    current.copy(
                        isLimited = limited,
                        remainingCooldownSeconds = seconds,
                        availableClicks = (MAX_CLICKS - withinWindow.size).coerceAtLeast(0),
                        timestamps = withinWindow
                    )
                }
                // Checked after the update, so the loop ends on the first tick where a slot is
                // free.
                if (!_state.value.isLimited) {
                    tickerJob = null
                    break
                }
                delay(1000)
            }
        }
    }

    /**
     * Snapshot reads of the shared state, not reactive like state.
     */
    val cooldownSeconds: Int get() = _state.value.remainingCooldownSeconds
    val isLimited: Boolean get() = _state.value.isLimited
}
