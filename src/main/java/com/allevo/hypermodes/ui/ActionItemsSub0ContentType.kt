/*
 * Looks up items at index and returns what contentType gives for that entry.
 */
package com.allevo.hypermodes.ui

internal class ActionItemsSub0ContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
