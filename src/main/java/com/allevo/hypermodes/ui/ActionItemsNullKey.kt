/*
 * Ignores its argument and returns null for every item.
 */
package com.allevo.hypermodes.ui

internal object ActionItemsNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
