/*
 * Adapts a per-track content-type function to an index-based one by looking each index up in
 * items.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

private class TrackMapCardContentTypeWrapper(
    private val contentType: (TrackMetadata) -> Any?,
    private val items: List<TrackMetadata>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
