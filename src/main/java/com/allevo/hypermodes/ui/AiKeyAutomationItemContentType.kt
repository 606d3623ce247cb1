/*
 * Maps a lazy-list index to the content type of the automation item there.
 */
package com.allevo.hypermodes.ui

private class AiKeyAutomationItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
