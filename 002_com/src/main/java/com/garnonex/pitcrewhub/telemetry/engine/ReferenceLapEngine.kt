package com.garnonex.pitcrewhub.telemetry.engine

import com.garnonex.pitcrewhub.playBrakeBeepTone
import com.garnonex.pitcrewhub.telemetry.protocol.GTData
import kotlin.math.abs
import kotlin.math.min

/**
 * Tracks where the live car sits on a loaded reference lap and beeps ahead of the reference
 * braking points.
 */
class ReferenceLapEngine {

    private var referenceLapData: List<GTData> = emptyList()
    private var currentReferenceIndex: Int = 0
    private var isReferenceLapLoaded = false
    
    // Tracks the last triggered index to avoid double-firing
    private var lastBeepTriggeredIndex: Int = -1

    /**
     * Loads a reference lap dataset for continuous alignment matching.
     */
    fun loadReferenceLap(lapDataList: List<GTData>) {
        this.referenceLapData = lapDataList
        this.currentReferenceIndex = 0
        this.lastBeepTriggeredIndex = -1
        // An empty list leaves the engine unloaded, so evaluate does nothing.
        this.isReferenceLapLoaded = lapDataList.isNotEmpty()
    }

    fun isLoaded(): Boolean = isReferenceLapLoaded
    
    fun getReferenceLapData(): List<GTData> = referenceLapData

    /**
     * Evaluates live data spatially and plays braking tones ahead of reference braking points by the given offset.
     */
    fun evaluate(liveData: GTData, beepEnabled: Boolean, beepOffsetPercentage: Float) {
        if (!isReferenceLapLoaded || referenceLapData.isEmpty()) return

        val searchWindowSize = 120 // number of reference packets scanned forward from the current index
        var closestIndex = currentReferenceIndex
        var minDistanceSq = Float.MAX_VALUE

        // 1. Continuous Spatial Searching Loop
        for (i in 0 until searchWindowSize) {
            val checkIndex = (currentReferenceIndex + i) % referenceLapData.size
            
            val refData = referenceLapData[checkIndex]
            val dx = liveData.positionX - refData.positionX
            val dz = liveData.positionZ - refData.positionZ
            
            // Only X and Z count. Squared distance skips the square root without changing which
            // packet is closest.
            val distSq = (dx * dx) + (dz * dz)
            if (distSq < minDistanceSq) {
                minDistanceSq = distSq
                closestIndex = checkIndex
            }
        }

        currentReferenceIndex = closestIndex

        // 2. Predictive Audio Beeper Trigger Engine
        if (beepEnabled) {
            // Convert offset percentage to frames ahead (0% = instant, 100% = 90 frames ahead)
            val beepFramesAhead = ((beepOffsetPercentage / 100f) * 1.5f * 60f).toInt()
            
            val futureBeepIndex = (currentReferenceIndex + beepFramesAhead) % referenceLapData.size
            val pastBeepIndex = (futureBeepIndex - 1 + referenceLapData.size) % referenceLapData.size

            // Fires only on the packet where the reference brake first crosses 0.05.
            if (isStartOfBrakingZone(pastBeepIndex, futureBeepIndex) && 
                !isRecentTrigger(lastBeepTriggeredIndex, futureBeepIndex, 30)) {
                
                playBrakeBeepTone(0.9f)
                lastBeepTriggeredIndex = futureBeepIndex
            }
        }
    }

    private fun isStartOfBrakingZone(prevIndex: Int, currentIndex: Int): Boolean {
        val prevData = referenceLapData[prevIndex]
        val currData = referenceLapData[currentIndex]
        return prevData.brake < 0.05f && currData.brake >= 0.05f
    }

    private fun isRecentTrigger(lastIndex: Int, currentIndex: Int, threshold: Int): Boolean {
        if (lastIndex == -1) return false
        // Distance around the lap loop. With 1000 packets, indices 990 and 10 are 20 apart, under
        // 30, so the beep is suppressed.
        val diff = abs(currentIndex - lastIndex)
        val minDiff = min(diff, referenceLapData.size - diff)
        return minDiff < threshold
    }
}
