/*
 * Supplies a content-type function that maps every item to null.
 */
package com.garnonex.pitcrewhub.league.view

object DefaultItemContentType : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
