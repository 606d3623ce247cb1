package com.allevo.hypermodes.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeSchedule
import com.allevo.hypermodes.data.ModeTrigger
import com.allevo.hypermodes.data.ModeTriggerGroup
import com.allevo.hypermodes.data.WallpaperEditRecovery
import com.allevo.hypermodes.ui.components.BatteryTriggerPickerDialog
import com.allevo.hypermodes.ui.components.CompoundTriggerEditDialog
import com.allevo.hypermodes.ui.components.GlassActionButton
import com.allevo.hypermodes.ui.components.HolidayTriggerPickerDialog
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import com.allevo.hypermodes.ui.components.ModeIcon
import com.allevo.hypermodes.ui.components.NfcTriggerPickerDialog
import com.allevo.hypermodes.ui.components.TimePickerDialog
import com.allevo.hypermodes.ui.components.TriggerGroupCard
import com.allevo.hypermodes.ui.components.TriggerSelectionDialog
import com.allevo.hypermodes.ui.components.TriggerTypeSelectionDialog
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.extra.SuperArrow
import top.yukonga.miuix.kmp.extra.SuperSwitch
import top.yukonga.miuix.kmp.glass.GlassDialog
import top.yukonga.miuix.kmp.squircle.squircleBackground
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

/**
 * Hosts the whole mode detail page plus every dialog it can open. All visibility flags and the
 * compound draft live in the caller, so this function only reads and flips them. The dialogs sit
 * after the LazyColumn so they are composed whether or not their section is scrolled into view.
 */
@Composable
fun ModeDetailContent(
    scrollBehavior: ScrollBehavior,
    modeState: MutableState<Mode>,
    context: Context,
    onUpdateMode: (Mode) -> Unit,
    onOpenDeskClock: (Mode) -> Unit,
    onOpenDrivingSetup: (Mode) -> Unit,
    deviceNames: Map<String, String>,
    onEditDrivingDevices: (Mode) -> Unit,
    onCompoundDraftChange: (CompoundTriggerDraft?) -> Unit,
    onCompoundEditingChange: (Boolean) -> Unit,
    showTriggerTypePickerState: MutableState<Boolean>,
    showWallpaperPickerState: MutableState<Boolean>,
    selectedSectionState: MutableIntState,
    showWallpaperRecoveryPromptState: MutableState<Boolean>,
    showWallpaperRecoveryDialogState: MutableState<Boolean>,
    wallpaperEditRecovery: WallpaperEditRecovery?,
    showWallpaperTipDialogState: MutableState<Boolean>,
    showWallpaperSheetState: MutableState<Boolean>,
    cropUriState: MutableState<Uri?>,
    onWallpaperChange: (String?, String?) -> Unit,
    onOpenSmartFilter: (Mode) -> Unit,
    onPickAllowedApps: (Mode) -> Unit,
    onOpenWallpaperPresets: (Mode) -> Unit,
    onOpenAutomation: (Mode) -> Unit,
    showTriggerSelectionState: MutableState<Boolean>,
    compoundDraft: CompoundTriggerDraft?,
    showStartTimePickerState: MutableState<Boolean>,
    onPickAppTrigger: (CompoundTriggerDraft?) -> Unit,
    onPickWifiTrigger: (CompoundTriggerDraft?) -> Unit,
    onPickLocationTrigger: (CompoundTriggerDraft?) -> Unit,
    onPickBluetoothTrigger: (CompoundTriggerDraft?) -> Unit,
    onSelectOtherTrigger: (String) -> Unit,
    showBatteryPickerState: MutableState<Boolean>,
    showHolidayPickerState: MutableState<Boolean>,
    showNfcPickerState: MutableState<Boolean>,
    showCompoundEditor: Boolean,
    pendingStartTimeState: MutableState<Pair<Int, Int>?>,
    showEndTimePickerState: MutableState<Boolean>,
    editingMode: Mode?,
    showSleepReminderPickerState: MutableState<Boolean>,
    showContactFilterPickerState: MutableState<Boolean>,
    showInfoDialogState: MutableState<Boolean>,
    infoDialogMessage: String,
    onInfoConfirm: (Mode) -> Unit,
    showEditDialog: Boolean,
    isNewMode: Boolean,
    onDismissEditDialog: () -> Unit,
    onSaveEditedMode: (Mode) -> Unit,
    padding: PaddingValues,
) {
    // The page backdrop is read once here and passed to the info dialog's glass effect.
    val dialogBackdrop = LocalPageBackdrop.current

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .scrollEndHaptic()
            .overScrollVertical()
            .nestedScroll(scrollBehavior.nestedScrollConnection),
        contentPadding = padding,
    ) {
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 32.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .squircleBackground(
                            MiuixTheme.colorScheme.secondaryContainer,
                            48.dp
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    ModeIcon(
                        modeState.value.icon,
                        modifier = Modifier.size(46.dp)
                    )
                }
                Spacer(Modifier.height(24.dp))
                // The built-in ids "driving", "dnd" and "bedtime" always show a fixed string. Any
                // other mode shows its own description, or a generic one when that description is
                // empty.
                val heroDescription = when (modeState.value.id) {
                    "driving" -> stringResource(R.string.driving_intro_subtitle)
                    "dnd" -> stringResource(R.string.mode_dnd_hero_desc)
                    "bedtime" -> stringResource(R.string.bedtime_hero_desc)
                    else -> modeState.value.description.ifEmpty {
                        stringResource(R.string.custom_mode_hero_desc)
                    }
                }
                AdaptiveHeroDescription(text = heroDescription)
                Spacer(Modifier.height(24.dp))
                GlassActionButton(
                    text = stringResource(if (modeState.value.enabled) R.string.turn_off else R.string.turn_on_now),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 28.dp)
                        .heightIn(min = 56.dp),
                    onClick = {
                        modeState.value.let { current ->
                            val shouldEnable = !current.enabled
                            // The returned mode replaces modeState, which flips the button label.
                            // This path calls neither onUpdateMode nor saveModeChange.
                            val updatedMode = applyModeChangeNow(context, current, shouldEnable)
                            modeState.value = updatedMode
                        }
                    },
                )
            }
        }

        if (modeState.value.id == "bedtime") {
            item { FullscreenMode() }
        }
        if (modeState.value.id == "bedtime") {
            item {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),

                    insideMargin = PaddingValues(0.dp),
                ) {
                    // This path calls onUpdateMode directly rather than saveModeChange, and it
                    // does not write to modeState here.
                    SuperSwitch(
                        title = stringResource(R.string.visual_edge_effect),
                        summary = stringResource(R.string.visual_edge_effect_summary),
                        checked = modeState.value.settings.visualEffect,
                        onCheckedChange = {
                            val newSettings = modeState.value.settings.copy(visualEffect = it)
                            onUpdateMode(modeState.value.copy(settings = newSettings))
                        },
                    )
                }
            }
            item {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                    insideMargin = PaddingValues(0.dp),
                ) {
                    SuperArrow(
                        title = stringResource(R.string.sleep_reminder_title),
                        onClick = { showSleepReminderPickerState.value = true },
                    )
                    SuperArrow(
                        title = stringResource(R.string.desk_clock_title),
                        onClick = { onOpenDeskClock(modeState.value) },
                    )
                }
            }
        }

        if (modeState.value.id == "driving") {
            item { DrivingIntroCard() }
            item {
                // Tapping the card opens driving setup, and the switch inside it toggles
                // auto-detect directly.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                    insideMargin = PaddingValues(16.dp, 12.dp),
                    onClick = { onOpenDrivingSetup(modeState.value) },
                ) {
                    SuperSwitch(
                        title = stringResource(R.string.driving_auto_detect),
                        checked = modeState.value.settings.drivingAutoDetect,
                        onCheckedChange = { checked ->
                            val newSettings = modeState.value.settings.copy(drivingAutoDetect = checked)
                            saveModeChange(onUpdateMode, modeState, modeState.value.copy(settings = newSettings))
                        },
                    )
                }
            }

            // Turning auto-detect off only changes the flag. drivingTargetDevices is kept and
            // reappears when the flag is turned back on.
            if (modeState.value.settings.drivingAutoDetect) {
                item { TriggerSectionTitle(stringResource(R.string.driving_setup_section_edit)) }
                modeState.value.settings.drivingTargetDevices.forEach { addr ->
                    item {
                        // An address with no known name is shown as the raw address.
                        val name = deviceNames[addr] ?: addr
                        // This removes by address from the list read at click time, not from the
                        // list captured when the row was composed.
                        TriggerRowCard(icon = "🎧", text = name, onDelete = {
                            val newTargets = modeState.value.settings.drivingTargetDevices - addr
                            val newSettings = modeState.value.settings.copy(drivingTargetDevices = newTargets)
                            onUpdateMode(modeState.value.copy(settings = newSettings))
                        })
                    }
                }
                item {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                        insideMargin = PaddingValues(16.dp, 16.dp),
                        onClick = { onEditDrivingDevices(modeState.value) },
                    ) {
                        TriggerAddRow(text = stringResource(R.string.driving_setup_btn_save))
                    }
                }
            }
        } else if (modeState.value.id != "bedtime") {
            item { TriggerSectionTitle(stringResource(R.string.trigger_section_title)) }
            modeState.value.settings.triggerGroups.forEachIndexed { index, group ->
                item(key = "trigger_group_$index") {
                    TriggerGroupCard(
                        group = group,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        onEdit = if (group is ModeTriggerGroup.Compound) {
                            {
                                // The draft keeps the group's position so that confirming the
                                // editor replaces this group in place instead of appending a copy.
                                onCompoundDraftChange(
                                    CompoundTriggerDraft(
                                        triggers = group.triggers,
                                        editingGroupIndex = index
                                    )
                                )
                                onCompoundEditingChange(true)
                            }
                        } else null,
                        onDelete = {
                            val newGroups = modeState.value.settings.triggerGroups
                                .filterIndexed { i, _ -> i != index }
                            val newSettings = modeState.value.settings.copy(triggerGroups = newGroups)
                            saveModeChange(onUpdateMode, modeState, modeState.value.copy(settings = newSettings))
                        },
                    )
                }
            }
            item {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                    insideMargin = PaddingValues(16.dp, 16.dp),
                    onClick = { showTriggerTypePickerState.value = true },
                ) {
                    TriggerAddRow(text = stringResource(R.string.trigger_add_btn))
                }
            }
        }

        item { TriggerSectionTitle(stringResource(R.string.wallpaper_section_title)) }

        item {
            ModeWallpaperPanel(
                mode = modeState.value,
                context = context,
                wallpaperEditRecovery = wallpaperEditRecovery,
                showWallpaperRecoveryPromptState = showWallpaperRecoveryPromptState,
                showWallpaperRecoveryDialogState = showWallpaperRecoveryDialogState,
                showWallpaperTipDialogState = showWallpaperTipDialogState,
                showWallpaperSheetState = showWallpaperSheetState,
                cropUriState = cropUriState,
                showWallpaperPickerState = showWallpaperPickerState,
                selectedSectionState = selectedSectionState,
                onWallpaperChange = onWallpaperChange,
                onSaveMode = { updated -> saveModeChange(onUpdateMode, modeState, updated) },
            )
        }

        item { TriggerSectionTitle(stringResource(R.string.notification_section_title)) }

        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                insideMargin = PaddingValues(0.dp),
            ) {
                SuperArrow(
                    title = stringResource(R.string.smart_filter_title),
                    summary = stringResource(R.string.smart_filter_subtitle),
                    onClick = { onOpenSmartFilter(modeState.value) },
                )
                SuperArrow(
                    title = stringResource(R.string.contact_filter_title),
                    onClick = { showContactFilterPickerState.value = true },
                )
            }
        }

        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                insideMargin = PaddingValues(0.dp),
            ) {
                SuperArrow(
                    title = stringResource(R.string.allowed_apps_panel_title),
                    onClick = { onPickAllowedApps(modeState.value) },
                )
            }
        }

        item { TriggerSectionTitle(stringResource(R.string.more_section_title)) }

        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                insideMargin = PaddingValues(0.dp),
            ) {
                SuperArrow(
                    title = stringResource(R.string.wallpaper_presets_title),
                    onClick = { onOpenWallpaperPresets(modeState.value) },
                )
                SuperArrow(
                    title = stringResource(R.string.automation_title),
                    onClick = { onOpenAutomation(modeState.value) },
                )
            }
        }

        item { ModeFeatureHintsPanel() }
    }

    TriggerSelectionDialog(
        show = showTriggerSelectionState.value,
        onDismiss = {
            showTriggerSelectionState.value = false
            returnToCompoundDraft(compoundDraft, onCompoundEditingChange)
        },
        onSelectType = { type ->
            showTriggerSelectionState.value = false
            when (type) {
                "time" -> showStartTimePickerState.value = true
                "battery" -> showBatteryPickerState.value = true
                "holiday" -> showHolidayPickerState.value = true
                "nfc" -> showNfcPickerState.value = true
                "app" -> onPickAppTrigger(compoundDraft)
                "wifi" -> onPickWifiTrigger(compoundDraft)
                "location" -> onPickLocationTrigger(compoundDraft)
                "bluetooth" -> onPickBluetoothTrigger(compoundDraft)
                else -> onSelectOtherTrigger(type)
            }
        },
    )

    TriggerTypeSelectionDialog(
        show = showTriggerTypePickerState.value,
        onDismiss = { showTriggerTypePickerState.value = false },
        onSingleTrigger = {
            showTriggerTypePickerState.value = false
            onCompoundDraftChange(null)
            showTriggerSelectionState.value = true
        },
        onCompoundTrigger = {
            showTriggerTypePickerState.value = false
            onCompoundDraftChange(CompoundTriggerDraft(triggers = emptyList()))
            onCompoundEditingChange(true)
        },
    )

    CompoundTriggerEditDialog(
        show = showCompoundEditor,
        triggers = compoundDraft?.triggers ?: emptyList(),
        onDismiss = {
            onCompoundEditingChange(false)
            onCompoundDraftChange(null)
        },
        onConfirm = {
            if (compoundDraft != null && compoundDraft.triggers.isNotEmpty()) {
                // This replaces the group at editingGroupIndex, or appends when no index is set.
                // With groups [A, B], index 1 gives [A, new] and null gives [A, B, new]. An index
                // outside the list matches no slot in mapIndexed, so the list comes back
                // unchanged. An empty or null draft saves nothing, but the editor still closes and
                // the draft is cleared.
                val newGroup = ModeTriggerGroup.Compound(compoundDraft.triggers)
                val groups = modeState.value.settings.triggerGroups
                val editingIndex = compoundDraft.editingGroupIndex
                val newGroups = if (editingIndex != null) {
                    groups.mapIndexed { i, existing -> if (i == editingIndex) newGroup else existing }
                } else {
                    groups + newGroup
                }
                val newSettings = modeState.value.settings.copy(triggerGroups = newGroups)
                saveModeChange(onUpdateMode, modeState, modeState.value.copy(settings = newSettings))
            }
            onCompoundEditingChange(false)
            onCompoundDraftChange(null)
        },
        onRemoveTrigger = { index ->
            if (compoundDraft != null) {
                // Removal is by position in the draft, so duplicate triggers are removed one at a
                // time.
                val remaining = compoundDraft.triggers.filterIndexed { i, _ -> i != index }
                onCompoundDraftChange(compoundDraft.copy(triggers = remaining))
            }
        },
        onAddTrigger = {
            onCompoundEditingChange(false)
            showTriggerSelectionState.value = true
        },
    )

    // The start picker always opens at the ModeSchedule defaults, not at any existing time
    // trigger.
    TimePickerDialog(
        label = stringResource(R.string.start_time),
        initialHour = ModeSchedule().startHour,
        initialMinute = ModeSchedule().startMinute,
        show = showStartTimePickerState.value,
        onDismiss = {
            showStartTimePickerState.value = false
            returnToCompoundDraft(compoundDraft, onCompoundEditingChange)
        },
        onConfirm = { hour, minute ->
            pendingStartTimeState.value = hour to minute
            showStartTimePickerState.value = false
            showEndTimePickerState.value = true
        },
    )

    val pending = pendingStartTimeState.value
    // For example, a 10:15 start suggests 11:15, and a 23:30 start wraps to 0:30 through the % 24.
    // With no pending start, the ModeSchedule defaults are used.
    TimePickerDialog(
        label = stringResource(R.string.end_time),
        // Suggest an end time one hour after the chosen start
        initialHour = pending?.let { (it.first + 1) % 24 } ?: ModeSchedule().endHour,
        initialMinute = pending?.second ?: ModeSchedule().endMinute,
        show = showEndTimePickerState.value,
        onDismiss = {
            pendingStartTimeState.value = null
            showEndTimePickerState.value = false
            returnToCompoundDraft(compoundDraft, onCompoundEditingChange)
        },
        onConfirm = { endHour, endMinute ->
            val start = pendingStartTimeState.value
            pendingStartTimeState.value = null
            showEndTimePickerState.value = false
            if (start != null) {
                // Start and end are not compared here. An end earlier than the start, such as
                // 22:00 to 07:00, is stored exactly as picked.
                val schedule = ModeSchedule(
                    enabled = true,
                    startHour = start.first,
                    startMinute = start.second,
                    endHour = endHour,
                    endMinute = endMinute,
                )
                addTrigger(
                    compoundDraft, onCompoundDraftChange, onCompoundEditingChange, modeState, onUpdateMode,
                    ModeTrigger.Time(schedule)
                )
            }
        },
    )

    // Each time it opens, the picker starts at 20 and "below".
    BatteryTriggerPickerDialog(
        initialLevel = 20,
        initialCondition = "below",
        show = showBatteryPickerState.value,
        onDismiss = {
            showBatteryPickerState.value = false
            returnToCompoundDraft(compoundDraft, onCompoundEditingChange)
        },
        onConfirm = { level, condition ->
            showBatteryPickerState.value = false
            addTrigger(
                compoundDraft,
                onCompoundDraftChange,
                onCompoundEditingChange,
                modeState,
                onUpdateMode,
                ModeTrigger.Battery(level, condition)
            )
        },
    )

    HolidayTriggerPickerDialog(
        show = showHolidayPickerState.value,
        onDismiss = {
            showHolidayPickerState.value = false
            returnToCompoundDraft(compoundDraft, onCompoundEditingChange)
        },
        onConfirm = { kind ->
            showHolidayPickerState.value = false
            addTrigger(
                compoundDraft,
                onCompoundDraftChange,
                onCompoundEditingChange,
                modeState,
                onUpdateMode,
                ModeTrigger.Holiday(kind)
            )
        },
    )

    NfcTriggerPickerDialog(
        show = showNfcPickerState.value,
        onDismiss = {
            showNfcPickerState.value = false
            returnToCompoundDraft(compoundDraft, onCompoundEditingChange)
        },
        onConfirm = { tagId ->
            showNfcPickerState.value = false
            addTrigger(
                compoundDraft,
                onCompoundDraftChange,
                onCompoundEditingChange,
                modeState,
                onUpdateMode,
                ModeTrigger.Nfc(tagId)
            )
        },
    )

    // The sleep reminder is not stored in the mode. The picked minutes go out as a DeskClockState
    // command, and the current value is read back from DeskClockState.reminderMinutes.
    SleepReminderDialog(
        show = showSleepReminderPickerState.value,
        currentMinutes = DeskClockState.reminderMinutes,
        onDismiss = { showSleepReminderPickerState.value = false },
        onConfirm = { minutes ->
            DeskClockState.sendCommand(context, "io.github.example.hypermodes.SET_SLEEP_REMINDER") {
                putExtra("reminderMinutes", minutes)
            }
            showSleepReminderPickerState.value = false
        },
    )

    ContactFilterDialog(
        show = showContactFilterPickerState.value,
        currentFilter = modeState.value.settings.contactFilter,
        onDismiss = { showContactFilterPickerState.value = false },
        onConfirm = { filter ->
            val updatedMode = modeState.value.copy(
                settings = modeState.value.settings.copy(contactFilter = filter)
            )
            saveModeChange(onUpdateMode, modeState, updatedMode)
            showContactFilterPickerState.value = false
        },
    )

    // Only the confirm button calls onInfoConfirm. Dismissing or closing the dialog just hides it.
    GlassDialog(
        show = showInfoDialogState.value,
        onDismissRequest = { showInfoDialogState.value = false },
        backdrop = dialogBackdrop,
    ) {
            GlassDialogContent(title = infoDialogMessage, showClose = true, onClose = { showInfoDialogState.value = false }) {
                GlassActionButton(
                    text = stringResource(R.string.got_it),
                    style = ActionButtonStyle.Accent,
                    fillWidth = true,
                    onClick = {
                        showInfoDialogState.value = false
                        onInfoConfirm(modeState.value)
                    },
                )
            }
        }

    // The edit dialog is composed only while editingMode is non-null. showEditDialog alone does
    // not display it.
    editingMode?.let { mode ->
        EditModeDialog(
            show = showEditDialog,
            mode = mode,
            isNewMode = isNewMode,
            onDismiss = onDismissEditDialog,
            onSave = onSaveEditedMode,
        )
    }
}
