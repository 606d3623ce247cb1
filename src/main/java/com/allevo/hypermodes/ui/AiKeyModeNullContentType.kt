/*
 * Returns null for any mode item, giving every row the same content type.
 */
package com.allevo.hypermodes.ui

private object AiKeyModeNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
