/*
 * One-argument function object that ignores its input and always returns null.
 */
package com.allevo.hypermodes.ui

private object NullKeyFunction : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
