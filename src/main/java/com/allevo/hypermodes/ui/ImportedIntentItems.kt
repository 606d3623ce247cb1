/*
 * Adds one lazy-list item per intent action, each a glass-styled chip showing the action's name. A
 * long press stores the config and action pair in pendingDeleteIntentState, then sets
 * showIntentDeleteConfirmState to true. A plain tap does nothing.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.data.IntentAction
import com.allevo.hypermodes.data.IntentConfig
import com.allevo.hypermodes.ui.components.glassInlineControl
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

internal fun LazyListScope.importedIntentItems(
    actions: List<IntentAction>,
    config: IntentConfig,
    pendingDeleteIntentState: MutableState<Pair<IntentConfig, IntentAction>?>,
    showIntentDeleteConfirmState: MutableState<Boolean>,
) {
    // No key is passed, so items are identified by their position in actions.
    items(actions) { action ->
        // A long press on an action chip asks for confirmation to delete it.
        val onLongClick = remember(config, action) {
            {
                // The pending pair is written before the flag, so anything reacting to the flag
                // already finds the pair set.
                pendingDeleteIntentState.value = config to action
                showIntentDeleteConfirmState.value = true
            }
        }
        // combinedClickable requires an onClick, so a remembered no-op keeps the same lambda
        // across recompositions.
        val onClick = remember { {} }
        // Padding comes after the clickable, so the whole padded chip, not just the text, receives
        // the clicks.
        Box(
            modifier = Modifier
                .glassInlineControl()
                .combinedClickable(onLongClick = onLongClick, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = action.name,
                color = MiuixTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                style = MiuixTheme.textStyles.body2,
            )
        }
    }
}
