package com.allevo.hypermodes.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.allevo.hypermodes.R
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.glass.GlassDropdownPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference

/**
 * A labeled switch row; when the switch is on, reveals a glass dropdown
 * below it bound to [value], with [options] as value-label pairs.
 */
@Composable
fun <T> DropdownSettingItem(
    title: String,
    subtitle: String,
    selected: Boolean,
    onToggle: (Boolean) -> Unit,
    value: T,
    options: List<Pair<T, String>>,
    onValueChange: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(modifier.fillMaxWidth()) {
        Column {
            // An empty subtitle is passed as a null summary.
            SwitchPreference(
                checked = selected,
                onCheckedChange = onToggle,
                title = title,
                summary = subtitle.ifEmpty { null },
            )
            // The dropdown appears only while the switch is on and there is at least one option.
            // Switching off hides it but leaves value unchanged.
            if (selected && options.isNotEmpty()) {
                HorizontalDivider()
                // Labels keep the order of options, so a picked index maps back to its pair. A
                // value matching no option gives a selectedIndex of -1.
                GlassDropdownPreference(
                    title = stringResource(R.string.setting_value_for, title),
                    items = options.map { it.second },
                    selectedIndex = options.indexOfFirst { it.first == value },
                    onSelectedIndexChange = { onValueChange(options[it].first) },
                    backdrop = LocalPageBackdrop.current,
                )
            }
        }
    }
}
