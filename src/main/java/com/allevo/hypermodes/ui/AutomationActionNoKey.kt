/*
 * A key function that returns null for every action, so no key is supplied.
 */
package com.allevo.hypermodes.ui

private object AutomationActionNoKey : (AutomationAction) -> Any? {
    override fun invoke(item: AutomationAction): Any? = null
}
