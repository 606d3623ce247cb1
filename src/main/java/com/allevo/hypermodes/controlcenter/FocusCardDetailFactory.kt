/*
 * Creates an untyped detail object wired to dismiss and state-refresh callbacks.
 */
package com.allevo.hypermodes.controlcenter

internal interface FocusCardDetailFactory {
    fun create(onDismiss: () -> Unit, onStateRefresh: () -> Unit): Any
}
