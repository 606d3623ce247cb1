package com.allevo.hypermodes.ui

/**
 * Key function that returns null for every item it receives.
 */
object ConfigNoKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
