/*
 * Enforces a sliding-window limit of three acquisitions per sixty seconds and publishes the
 * outcome as observable state. tryAcquire prunes expired timestamps and records a new one when
 * fewer than three remain; otherwise it marks the state limited and sets a cooldown. On refusal it
 * starts a once-per-second ticker coroutine that repeats the same pruning, so cooldownSeconds
 * counts down, and the ticker stops once a slot frees. Both paths change the shared state only
 * through atomic updates.
 */
package com.garnonex.pitcrewhub.gtstats

import com.garnonex.pitcrewhub.getCurrentTimeMillis
import kotlin.math.ceil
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

object GtSportRateLimiter {
    private val _state = MutableStateFlow(RateLimitState())
    val state: StateFlow<RateLimitState> = _state.asStateFlow()

    fun tryAcquire(): Boolean {
        val now = getCurrentTimeMillis()
        val windowMs = 60 * 1000L
        var acquired = false

        // The update lambda may run more than once under contention, so acquired reflects
        // whichever attempt finally succeeded.
        _state.update { current ->
            // Purge timestamps older than 60 seconds
            val validTimestamps = current.timestamps.filter { it >= now - windowMs }

            if (validTimestamps.size < 3) {
                val newList = validTimestamps + now
                val remaining = 3 - newList.size
                acquired = true
                current.copy(
                    isRateLimited = false,
                    cooldownSeconds = 0,
                    requestsRemaining = remaining,
                    timestamps = newList
                )
            } else {
                // Timestamps are appended in time order, so the first entry is the oldest and is
                // the next to expire.
                val oldest = validTimestamps.firstOrNull() ?: now
                val expiry = oldest + windowMs
                // Example: oldest at 10000 ms and now at 55000 gives expiry 70000 and 15000 ms
                // left, so 15 s. With 400 ms left, the value is raised to 1000 and shows 1 s.
                val cooldownSec = ceil((expiry - now).coerceAtLeast(1000) / 1000.0).toInt().coerceIn(1, 60)
                acquired = false
                current.copy(
                    isRateLimited = true,
                    cooldownSeconds = cooldownSec,
                    requestsRemaining = 0,
                    timestamps = validTimestamps
                )
            }
        }

        // When the request was refused, tick down the cooldown until a slot frees up.
        if (!acquired) {
            startCooldownTicker()
        }
        return acquired
    }

    private var tickerJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private fun startCooldownTicker() {
        // Only one ticker runs at a time, so repeated refusals while it is active do not launch
        // more.
        if (tickerJob?.isActive == true) return
        tickerJob = scope.launch {
            while (true) {
                delay(1000L)
                val now = getCurrentTimeMillis()
                val windowMs = 60 * 1000L
                var stillLimited = false

                // Mirrors the refusal logic of tryAcquire without adding a timestamp, so the
                // ticker never uses up a slot and raises requestsRemaining again as entries
                // expire.
                _state.update { current ->
                    val validTimestamps = current.timestamps.filter { it >= now - windowMs }
                    if (validTimestamps.size < 3) {
                        val remaining = 3 - validTimestamps.size
                        stillLimited = false
                        current.copy(
                            isRateLimited = false,
                            cooldownSeconds = 0,
                            requestsRemaining = remaining,
                            timestamps = validTimestamps
                        )
                    } else {
                        val oldest = validTimestamps.firstOrNull() ?: now
                        val expiry = oldest + windowMs
                        val cooldownSec = ceil((expiry - now).coerceAtLeast(1000) / 1000.0).toInt().coerceIn(1, 60)
                        stillLimited = true
                        current.copy(
                            isRateLimited = true,
                            cooldownSeconds = cooldownSec,
                            requestsRemaining = 0,
                            timestamps = validTimestamps
                        )
                    }
                }

                // Ending the loop lets tickerJob become inactive, so the next refusal can start a
                // fresh ticker.
                if (!stillLimited) break
            }
        }
    }
}
