/*
 * Returns what key gives for the entry of items at the given index.
 */
package com.allevo.hypermodes.ui

internal class ActionItemsKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key.invoke(items[index])
}
