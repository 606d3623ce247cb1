package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode

// Card body for the do-not-disturb settings: the "allow all" switch and,
// when DND is on, the contact filter and allowed apps entries.
@Composable
private fun ColumnScope.dndSettingsCard(
    onSaveMode: (Mode) -> Boolean,
    modeState: MutableState<Mode>,
    onSelectDndApps: (Mode) -> Unit,
    showContactBottomSheet: MutableState<Boolean>
) {
    Column {
        // The switch shows the inverse of enableDnd, so turning "allow all" on writes enableDnd =
        // false and turning it off enables DND.
        val isEverything = !modeState.value.settings.enableDnd
        SettingItem(
            title = stringResource(R.string.allow_all_notifications),
            subtitle = "",
            value = isEverything,
            onChange = {
                val newMode = modeState.value.copy(settings = modeState.value.settings.copy(enableDnd = !it))
                saveModeChange(onSaveMode, modeState, newMode)
            },
            modifier = Modifier.fillMaxWidth()
        )
        // The contact and app rows exist only while DND is on; switching "allow all" on hides
        // them.
        if (modeState.value.settings.enableDnd) {
            // This row is a link that opens the contact sheet, so its switch value and onChange do
            // nothing.
            SettingItem(
                title = stringResource(R.string.contacts),
                subtitle = when (modeState.value.settings.contactFilter) {
                    // Only 1 and 2 map to a specific filter; 0 or any other value shows "no
                    // contacts".
                    1 -> stringResource(R.string.all_contacts)
                    2 -> stringResource(R.string.starred_contacts)
                    else -> stringResource(R.string.no_contacts)
                },
                value = false,
                onChange = { },
                onClick = {
                    showContactBottomSheet.value = true
                },
                modifier = Modifier.fillMaxWidth()
            )

            SettingItem(
                title = stringResource(R.string.apps),
                subtitle = if (modeState.value.settings.allowedApps.isEmpty()) {
                    stringResource(R.string.no_apps_except)
                } else {
                    ""
                },
                value = false,
                onChange = { },
                onClick = { onSelectDndApps(modeState.value) },
                modifier = Modifier.fillMaxWidth(),
                addon = if (modeState.value.settings.allowedApps.isEmpty()) {
                    // An empty allowed list draws no icon stack; the subtitle carries the message
                    // instead.
                    null
                } else {
                    {
                        AppIconStack(modeState.value.settings.allowedApps, Modifier.padding(end = 12.dp))
                    }
                }
            )
        }
    }
}

// Card body listing the apps paused by this mode.
@Composable
private fun ColumnScope.pausedAppsCard(
    onSelectPausedApps: (Mode) -> Unit,
    modeState: MutableState<Mode>
) {
    SettingItem(
        title = stringResource(R.string.paused_apps),
        subtitle = if (modeState.value.settings.pausedApps.isEmpty()) {
            stringResource(R.string.no_apps_paused)
        } else {
            ""
        },
        value = false,
        onChange = { },
        onClick = { onSelectPausedApps(modeState.value) },
        modifier = Modifier.fillMaxWidth(),
        addon = if (modeState.value.settings.pausedApps.isEmpty()) {
            // With no paused apps the text subtitle replaces the icon stack, and vice versa.
            null
        } else {
            {
                AppIconStack(modeState.value.settings.pausedApps, Modifier.padding(end = 12.dp))
            }
        }
    )
}
