/*
 * Turns a per-track key function into an index-based one by reading items[index] first.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

private class TrackMapCardKeyWrapper(
    private val key: (TrackMetadata) -> Any,
    private val items: List<TrackMetadata>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
