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
 * below it bound to [modeValue], with [modeOptions] as value-label pairs.
 */
@Composable
fun <T> DropdownSettingItem(
    title: String,
    summary: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modeValue: T,
    modeOptions: List<Pair<T, String>>,
    onModeChange: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(modifier.fillMaxWidth()) {
        Column {
            // An empty summary is passed as a null summary.
            SwitchPreference(
                checked = checked,
                onCheckedChange = onCheckedChange,
                title = title,
                summary = summary.ifEmpty { null },
            )
            // The dropdown appears only while the switch is on and there is at least one option.
            // Switching off hides it but leaves modeValue unchanged.
            if (checked && modeOptions.isNotEmpty()) {
                HorizontalDivider()
                // Labels keep the order of options, so a picked index maps back to its pair. A
                // value matching no option gives a selectedIndex of -1.
                GlassDropdownPreference(
                    title = stringResource(R.string.setting_value_for, title),
                    items = modeOptions.map { it.second },
                    selectedIndex = modeOptions.indexOfFirst { it.first == modeValue },
                    onSelectedIndexChange = { onModeChange(modeOptions[it].first) },
                    backdrop = LocalPageBackdrop.current,
                )
            }
        }
    }
}
