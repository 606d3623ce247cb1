package com.allevo.hypermodes.ui

/**
 * Maps a lazy-list index to the key computed for its item.
 */
class CategoryKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items.get(index))
}
