/*
 * Turns a per-action key function into a lookup by index into a fixed action list.
 */
package com.allevo.hypermodes.ui

private class AutomationActionKey(
    private val key: (AutomationAction) -> Any,
    private val items: List<AutomationAction>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
