package com.garnonex.pitcrewhub.telemetry.view

/** Default per-item lambda for [LazyListScope.items]; yields null for every item. */
val NullItemKey: (Any?) -> Any? = { null }
