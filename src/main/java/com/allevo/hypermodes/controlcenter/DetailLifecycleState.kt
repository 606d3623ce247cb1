/*
 * Lists three lifecycle states: closed, open, and a separate closing phase.
 */
package com.allevo.hypermodes.controlcenter

internal enum class DetailLifecycleState { CLOSED, OPEN, CLOSING }
