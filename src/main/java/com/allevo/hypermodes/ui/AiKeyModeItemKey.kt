/*
 * Maps a lazy-list index to the key of the mode item there.
 */
package com.allevo.hypermodes.ui

private class AiKeyModeItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
