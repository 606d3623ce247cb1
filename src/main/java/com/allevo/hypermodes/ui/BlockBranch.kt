/*
 * Lists a block's branches; IF_CONDITION and CONDITIONS set conditionsOnly, the others default to
 * false.
 */
package com.allevo.hypermodes.ui

internal enum class BlockBranch(val conditionsOnly: Boolean = false) {
    IF_CONDITION(conditionsOnly = true),
    IF_ELSE,
    ACTIONS,
    CONDITIONS(conditionsOnly = true),
}
