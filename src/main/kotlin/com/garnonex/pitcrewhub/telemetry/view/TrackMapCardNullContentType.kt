/*
 * Content-type function that gives every track the same null content type.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.telemetry.model.TrackMetadata

private object TrackMapCardNullContentType : (TrackMetadata) -> Any? {
    override fun invoke(track: TrackMetadata): Nothing? = null
}
