/*
 * Builds an indexed item lambda for a lazy list that shows each action as an ActionOptionCard;
 * tapping the card hands that action to onActionSelected and then calls onDismiss.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private fun automationActionItemContentFirst(
    items: List<AutomationAction>,
    onActionSelected: (AutomationAction) -> Unit,
    onDismiss: () -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val onSelected = remember(onActionSelected, item, onDismiss) {
        {
            // The click handler is remembered and rebuilt only when the action or either callback
            // changes.
            onActionSelected(item)
            onDismiss()
        }
    }
    ActionOptionCard(item, onSelected)
}
