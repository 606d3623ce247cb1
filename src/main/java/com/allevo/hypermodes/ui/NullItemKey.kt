/*
 * A key function that returns null for every item it is given.
 */
package com.allevo.hypermodes.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
