/*
 * Shows a glass dialog that lists a compound mode's triggers, each in a card with its own remove
 * button, followed by an add button and a Cancel/Done row. The dialog keeps no state of its own.
 * The caller owns the trigger list and hears about removals (by list index), additions, dismissal
 * and confirmation through callbacks. After each change the caller must pass the updated list back
 * in to see it on screen.
 */
package com.allevo.hypermodes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.ModeTrigger

import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.glass.GlassDialog
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Close
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Edit-triggers dialog for Compound mode, using the project's GlassDialog.
 * Each trigger row gets a direct remove button.
 */
@Composable
fun CompoundTriggerEditDialog(
    show: Boolean,
    triggers: List<ModeTrigger>,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    onRemoveTrigger: (Int) -> Unit,
    onAddTrigger: () -> Unit,
) {
    // The glass backdrop comes from a composition local rather than a parameter, so callers do not
    // pass anything for the glass effect.
    val backdrop = LocalPageBackdrop.current

    GlassDialog(
        show = show,
        onDismissRequest = onDismissRequest,
        backdrop = backdrop,
        title = stringResource(R.string.compound_trigger),
    ) {
        // The 400dp height cap makes long trigger lists scroll inside the dialog instead of
        // stretching it. The add button and the action row are list items too, so they scroll with
        // the triggers.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 400.dp),
        ) {
            // Each row's remove lambda holds that row's position in the current list. For example,
            // removing the second of three triggers calls onRemoveTrigger(1). The caller must then
            // supply the shortened list so the later rows move up and get new indices.
            itemsIndexed(triggers) { index, trigger ->
                TriggerItemCard(
                    trigger = trigger,
                    onRemove = { onRemoveTrigger(index) },
                )
            }
            // The add button always sits after the last trigger, even when the list is empty.
            item {
                GlassActionButton(
                    text = "+ " + stringResource(R.string.add_trigger_to_group),
                    onClick = onAddTrigger,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The spacer and the button row share one item, so they always stay together at the
            // end of the list.
            item {
                Spacer(Modifier.height(16.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel uses the same onDismissRequest as dismissing the dialog itself, so
                    // both paths reach the caller the same way.
                    TextButton(
                        text = stringResource(R.string.cancel),
                        onClick = onDismissRequest,
                        modifier = Modifier.weight(1f),
                    )
                    // Done is enabled only while at least one trigger exists. With an empty list,
                    // the dialog can only be cancelled or dismissed.
                    GlassActionButton(
                        text = stringResource(R.string.done),
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                        enabled = triggers.isNotEmpty(),
                    )
                }
            }
        }
    }
}

@Composable
private fun TriggerItemCard(
    trigger: ModeTrigger,
    onRemove: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            val description = triggerDescription(trigger)

            // The weight lets the description fill the width left beside the 48dp remove button,
            // so long text wraps rather than pushing the button off the row.
            Text(
                text = description,
                modifier = Modifier.weight(1f),
                style = MiuixTheme.textStyles.body1,
            )

            // Tapping this calls onRemove right away, without any confirmation step.
            IconButton(
                onClick = onRemove,
                modifier = Modifier.size(48.dp),
            ) {
                Icon(
                    imageVector = MiuixIcons.Close,
                    contentDescription = "解除綁定",
                    tint = MiuixTheme.colorScheme.primary,
                )
            }
        }
    }
}
