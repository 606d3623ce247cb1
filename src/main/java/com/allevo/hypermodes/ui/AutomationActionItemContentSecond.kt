/*
 * Produces the lazy-list item content for each index: it looks up the action in items, where the
 * index must be in range, and renders it through ActionOptionCard.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private fun automationActionItemContentSecond(
    items: List<AutomationAction>,
    onActionSelected: (AutomationAction) -> Unit,
    onDismiss: () -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val onSelected = remember(onActionSelected, item, onDismiss) {
        {
            // Dismissal runs only after the selection callback has returned.
            onActionSelected(item)
            onDismiss()
        }
    }
    ActionOptionCard(item, onSelected)
}
