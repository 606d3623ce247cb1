/*
 * Shows a glass-styled dialog for choosing between two stored kind keys and hands the chosen key
 * back to the caller. The picked key lives in local Compose state that starts from initialKind.
 * The two toggle buttons overwrite that state, Done passes it to onConfirm, and Cancel calls
 * onDismissRequest. Hiding the dialog after Done is left to the caller changing show.
 */
package com.allevo.hypermodes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.glass.GlassDialog
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun HolidayTriggerPickerDialog(
    initialKind: String = "节假日",
    show: Boolean,
    onDismissRequest: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Keying remember on show rebuilds the state whenever show changes, so reopening starts again
    // from initialKind. For example, a pick left unconfirmed before Cancel is discarded. If
    // initialKind matches neither key, no button is active, but Done still returns it unchanged.
    var kind by remember(show) { mutableStateOf(initialKind) }
    // Stored kind keys paired with their display labels
    val kinds = listOf("节假日" to stringResource(R.string.holiday_kind_holiday), "工作日" to stringResource(R.string.holiday_kind_workday))
    GlassDialog(
        onDismissRequest = onDismissRequest,
        show = show,
        backdrop = LocalPageBackdrop.current,
        title = stringResource(R.string.trigger_holiday),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each pair becomes one equal-width button. Its active flag comes from comparing
                // the stored key, not the label, so at most one button is highlighted.
                kinds.forEach { (value, label) ->
                    val selected = kind == value
                    GlassActionButton(
                        text = label,
                        onClick = { kind = value },
                        modifier = Modifier.weight(1f),
                        active = selected,
                    )
                }
            }
            Text(stringResource(R.string.holiday_trigger_desc), modifier = Modifier.padding(vertical = 4.dp), color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2)
            Spacer(Modifier.height(16.dp))
            // Both weight(1f) buttons split the row's width evenly.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TextButton(text = stringResource(R.string.cancel), onClick = onDismissRequest, modifier = Modifier.weight(1f))
                // Done only reports the current key and does not call onDismissRequest.
                GlassActionButton(text = stringResource(R.string.done), onClick = { onConfirm(kind) }, modifier = Modifier.weight(1f))
            }
        }
    }
}
