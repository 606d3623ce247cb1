/*
 * Shows a glass bottom sheet where the user either starts a new custom mode or restores one of the
 * given built-in modes. The composable keeps no state of its own. Visibility follows the show
 * flag, and every tap is reported through a callback: onCreateCustom for the first row, or
 * onRestore with the chosen Mode for the others. Neither callback hides the sheet and neither
 * changes show, so the caller decides when to close it.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import com.allevo.hypermodes.ui.components.ModeIcon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.glass.GlassBottomSheet
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun CreateModeDialog(
    show: Boolean,
    builtInModes: List<Mode>,
    onDismiss: () -> Unit,
    onCreateCustom: () -> Unit,
    onRestore: (Mode) -> Unit
) {
    // The backdrop is read from the LocalPageBackdrop composition local, so the sheet draws over
    // whatever backdrop the enclosing page provides.
    val backdrop = LocalPageBackdrop.current
    GlassBottomSheet(
        onDismissRequest = onDismiss,
        show = show,
        backdrop = backdrop,
        title = stringResource(R.string.create_mode)
    ) {
        // The outer Column adds 16dp of space below the last row of the list.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
        ) {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                // The custom-mode row always comes first, whatever builtInModes holds.
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onCreateCustom)
                            .padding(horizontal = 28.dp, vertical = 18.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The custom row always uses a fixed star icon, while restorable rows use
                        // each mode's own icon.
                        ModeIcon(
                            value = "⭐",
                            modifier = Modifier.padding(end = 16.dp).size(32.dp)
                        )
                        Text(stringResource(R.string.custom), style = MiuixTheme.textStyles.body1, fontWeight = FontWeight.Medium)
                    }
                }
                // One row per deleted built-in, keyed by position. Tapping a row passes that mode
                // to onRestore. With an empty list, the sheet shows only the custom row.
                items(builtInModes.size) { index ->
                    val mode = builtInModes[index]
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onRestore(mode) }
                            .padding(horizontal = 28.dp, vertical = 18.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ModeIcon(
                            value = mode.icon,
                            modifier = Modifier.padding(end = 16.dp).size(32.dp)
                        )
                        Column {
                            Text(localizedModeName(mode), style = MiuixTheme.textStyles.body1, fontWeight = FontWeight.Medium)
                            // Only the ids driving, dnd and bedtime get a localized description
                            // from resources. Any other id, for example "work", shows
                            // mode.description exactly as stored.
                            val desc = when(mode.id) {
                                "driving" -> stringResource(R.string.mode_driving_desc)
                                "dnd" -> stringResource(R.string.mode_dnd_desc)
                                "bedtime" -> stringResource(R.string.mode_bedtime_desc)
                                else -> mode.description
                            }
                            // The description uses the smaller body2 style and the summary colour
                            // to set it apart from the name above.
                            Text(desc, style = MiuixTheme.textStyles.body2, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
                        }
                    }
                }
            }
        }
    }
}
