/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.garnonex.pitcrewhub.telemetry.view

object NoContentType : (Any?) -> Any? {

    override fun invoke(item: Any?) = null
}
