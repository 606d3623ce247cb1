/*
 * Adapts a per-action content-type function into a lookup by index into a fixed action list.
 */
package com.allevo.hypermodes.ui

private class AutomationActionContentType(
    private val contentType: (AutomationAction) -> Any?,
    private val items: List<AutomationAction>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
