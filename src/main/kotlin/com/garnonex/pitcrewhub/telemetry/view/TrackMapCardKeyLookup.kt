/*
 * Maps a list index to the non-null key that key computes for the item at that index.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

class TrackMapCardKeyLookup(
    val key: (item: TrackMetadata) -> Any,
    val items: List<TrackMetadata>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
