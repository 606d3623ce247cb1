/*
 * Handler that hands its fixed action to onActionSelected, then calls onDismiss after the
 * selection.
 */
package com.allevo.hypermodes.ui

internal class ActionItemsSub0Select(
    private val onActionSelected: (AutomationAction) -> Unit,
    private val action: AutomationAction,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onActionSelected(action)
        onDismiss()
    }
}
