package com.allevo.hypermodes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeTrigger

@Composable
fun ModeDetailScreen(
    initialMode: Mode,
    onBack: () -> Unit,
    onAppSelected: (Mode) -> Unit,
    onWifiSelected: (Mode) -> Unit,
    onBluetoothSelected: (Mode) -> Unit,
    onLocationSelected: (Mode) -> Unit,
    onIntentSelected: (Mode) -> Unit,
    onMusicSelected: (Mode) -> Unit,
    onDisplayClick: (Mode) -> Unit,
    onDeviceClick: (Mode) -> Unit,
    pendingModeUpdate: Mode?,
    compoundDraft: CompoundTriggerDraft?,
    onEditingChanged: (Boolean) -> Unit,
    onTriggerChanged: (CompoundTriggerDraft?) -> Unit,
    currentAppAllowed: (Mode) -> Boolean,
) {
    // All local state below is keyed on the mode id, so it resets only when a mode with a
    // different id arrives. A new initialMode with the same id keeps the local edits.
    var mode by remember(initialMode.id) { mutableStateOf(initialMode) }
    var pickerVisible by remember(initialMode.id) { mutableStateOf(false) }
    var timeVisible by remember(initialMode.id) { mutableStateOf(false) }
    // Opens with the editor already showing when a compound draft is passed in. Like the other
    // flags, this is read only when the id key changes.
    var editorVisible by remember(initialMode.id) { mutableStateOf(compoundDraft != null) }
    // Opens the battery dialog at once when the pending update already carries a battery trigger.
    var batteryVisible by
        remember(initialMode.id) {
            mutableStateOf(pendingModeUpdate?.compoundTrigger?.batteryTrigger != null)
        }
    var nfcVisible by remember(initialMode.id) { mutableStateOf(false) }
    var holidayVisible by remember(initialMode.id) { mutableStateOf(false) }
    val stackTitle = stringResource(R.string.time_title)
    // The picker always closes first. A type string not listed here does nothing else.
    val triggerTypeChanged: (String) -> Unit = { type ->
        pickerVisible = false
        when (type) {
            "intent" -> onIntentSelected(mode)
            "battery" -> batteryVisible = true
            "app" -> onAppSelected(mode)
            "nfc" -> nfcVisible = true
            "time" -> timeVisible = true
            "wifi" -> onWifiSelected(mode)
            "music" -> addTrigger(ModeTrigger.Music)
            "holiday" -> holidayVisible = true
            "location" -> onLocationSelected(mode)
            "bluetooth" -> onBluetoothSelected(mode)
        }
    }
    // Discarding clears the shared draft and reopens the picker, so another trigger type can be
    // chosen.
    val editorClosed: () -> Unit = {
        editorVisible = false
        onTriggerChanged(null)
        pickerVisible = true
    }
    // Hands the caller an empty draft and reports that editing has started. The draft itself lives
    // with the caller, not in this screen.
    val newTriggerClicked: () -> Unit = {
        editorVisible = false
        onTriggerChanged(CompoundTriggerDraft())
        onEditingChanged(true)
    }
    // Commits only when a draft exists and applyTo returns a mode that is either unchanged or
    // passes currentAppAllowed. Otherwise the draft and editing flag stay as they are, so the
    // editor remains open.
    val commitTrigger: () -> Unit = {
        val newMode = compoundDraft?.applyTo(mode)
        if (newMode != null && (newMode == mode || currentAppAllowed(newMode))) {
            mode = newMode
            onEditingChanged(false)
            onTriggerChanged(null)
        }
    }
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = Color.Transparent,
        topBar = {
            val context = LocalContext.current
            ThemedTopAppBar(
                title = mode.displayName(context, 0),
                navigationIcon = {
                    Spacer(Modifier.width(16.dp))
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        modifier = Modifier.clickable { onBack() },
                        contentDescription = stringResource(R.string.back),
                    )
                },
            )
        },
        content = { padding ->
            Column(modifier = Modifier.padding(padding).fillMaxSize()) {
                // Edit and delete receive an index into the rule list. When editing, an index
                // outside withIndependentEntries yields a null draft through getOrNull.
                ModeTriggersItem(
                    mode,
                    stackTitle,
                    pickerVisible,
                    timeVisible = timeVisible,
                    batteryVisible = batteryVisible,
                    nfcVisible = nfcVisible,
                    holidayVisible = holidayVisible,
                    editorVisible = editorVisible,
                    compoundDraft = compoundDraft,
                    pendingModeUpdate = pendingModeUpdate,
                    onAddClick = { pickerVisible = true },
                    onPickerDismiss = { pickerVisible = false },
                    onCreateNewTrigger = newTriggerClicked,
                    onPickerSelect = { triggerTypeChanged(it) },
                    onTimeDismiss = { timeVisible = false },
                    onTimeChanged = {
                        mode = mode.copy(timeTrigger = it)
                        timeVisible = false
                    },
                    onBatteryDismiss = { batteryVisible = false },
                    onBatteryChanged = {
                        mode =
                            mode.copy(
                                compoundTrigger = mode.compoundTrigger.copy(batteryTrigger = it),
                            )
                        batteryVisible = false
                    },
                    onNfcDismiss = { nfcVisible = false },
                    onNfcChanged = {
                        mode = mode.copy(nfcTag = it)
                        nfcVisible = false
                    },
                    onHolidayDismiss = { holidayVisible = false },
                    onHolidayChanged = {
                        mode = mode.copy(holidayTrigger = it)
                        holidayVisible = false
                    },
                    onCompoundDraftChange = { onTriggerChanged(it) },
                    onEditRule = { index ->
                        editorVisible = true
                        onEditingChanged(true)
                        onTriggerChanged(mode.compoundTrigger.withIndependentEntries().getOrNull(index))
                    },
                    onDeleteRule = { index ->
                        mode =
                            mode.copy(
                                compoundTrigger = mode.compoundTrigger.withoutIndependentEntry(index),
                            )
                    },
                    onCommitDraft = commitTrigger,
                    onDiscardDraft = editorClosed,
                )
                // Both items pass the locally edited mode, so trigger changes not yet saved travel
                // along to the settings pages.
                Card {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The switch callback is a no-op; only a click on the item opens the settings page.
                        SettingItem(
                            stringResource(R.string.display_settings),
                            displayOptionsSummary(mode.settings),
                            false,
                            {},
                            { onDisplayClick(mode) },
                            Modifier.fillMaxWidth(),
                        )
                        SettingItem(
                            stringResource(R.string.device_control),
                            deviceControlSummary(mode.settings),
                            false,
                            {},
                            { onDeviceClick(mode) },
                            Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        },
    )
}
