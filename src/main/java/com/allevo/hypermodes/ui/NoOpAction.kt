/*
 * A shared zero-argument callback that does nothing, for handlers needing no action.
 */
package com.allevo.hypermodes.ui

object NoOpAction : () -> Unit {
    override fun invoke() {}
}
