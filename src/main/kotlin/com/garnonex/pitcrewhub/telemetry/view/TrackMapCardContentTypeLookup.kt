/*
 * Maps a list index to the content type that contentType computes for the item at that index.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

class TrackMapCardContentTypeLookup(
    val contentType: (item: TrackMetadata) -> Any?,
    val items: List<TrackMetadata>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
