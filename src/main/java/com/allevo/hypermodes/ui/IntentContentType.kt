package com.allevo.hypermodes.ui

/**
 * Maps a lazy-list index to the content type computed for that item.
 */
class IntentContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
