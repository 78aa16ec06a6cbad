package com.garnonex.pitcrewhub.telemetry.view

/**
 * Index-based content type lookup used by Compose's `items(...)`: applies the
 * item-based contentType function to the item at the given index.
 */
internal class ContentTypeAt<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * List.get throws when the index falls outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
