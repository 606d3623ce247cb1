package com.allevo.hypermodes.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.bridge.ModeControlBridge
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeSchedule
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.symbol.ChevronForward
import top.yukonga.miuix.kmp.symbol.toImageVector
import top.yukonga.miuix.kmp.theme.MiuixTheme

// Turns the mode on or off through the bridge; the local state only changes when the bridge call succeeds.
private fun toggleMode(context: Context, state: MutableState<Mode>) {
    // Chooses the bridge call from the current flag, so a disabled mode is activated and an
    // enabled one is deactivated.
    val result = if (!readMode(state).enabled) {
        ModeControlBridge.activateMode(context, readMode(state).id)
    } else {
        ModeControlBridge.deactivateMode(context, readMode(state).id)
    }
    if (result) {
        // Only reached when the bridge reports success; other fields of the mode are kept by copy.
        val newEnabled = !readMode(state).enabled
        writeMode(state, readMode(state).copy(enabled = newEnabled))
        // Sync bedtime mode state with DeskClockState
        if (readMode(state).id == "bedtime") {
            // Passes the value just written, so DeskClockState and the mode agree after a
            // successful toggle.
            DeskClockState.updateBedtimeActive(context, newEnabled)
        }
    } else {
        // On failure the mode state is left untouched and only a short toast is shown.
        Toast.makeText(context, R.string.mode_change_error, Toast.LENGTH_SHORT).show()
    }
}

@Composable
private fun LazyItemScope.ScheduleItem(
    onSaveMode: (Mode) -> Boolean,
    modeState: MutableState<Mode>
) {
    // A mode with no schedule is shown with a default ModeSchedule; the first edit then stores a
    // schedule in its settings.
    val schedule = readMode(modeState).settings.schedule ?: ModeSchedule()
    ScheduleCard(
        schedule = schedule,
        onScheduleChange = { newSchedule ->
            val updatedMode = readMode(modeState).copy(
                settings = readMode(modeState).settings.copy(schedule = newSchedule)
            )
            saveModeChange(onSaveMode, modeState, updatedMode)
        }
    )
}

@Composable
private fun ColumnScope.ReminderAndRepeatItems(
    onSaveMode: (Mode) -> Boolean,
    modeState: MutableState<Mode>,
    showReminderPickerState: MutableState<Boolean>
) {
    val reminderTitle = stringResource(R.string.sleep_reminder)
    // The reminder value is read from DeskClockState, not from the mode, so saving the mode does
    // not change it.
    val reminderValue = reminderSummary(DeskClockState.reminderMinutes)
    ValueSettingItem(
        title = reminderTitle,
        summary = "",
        value = reminderValue,
        onClick = { setFlag(showReminderPickerState, true) },
        modifier = Modifier.fillMaxWidth()
    )

    val repeatTitle = stringResource(R.string.repeat_cycle)
    val repeatDesc = stringResource(R.string.repeat_cycle_desc)
    // Same default as the schedule card, so a missing schedule gives the same repeat summary in
    // both places.
    val schedule = readMode(modeState).settings.schedule ?: ModeSchedule()
    val repeatValue = repeatSummary(schedule.repeatDays)
    ValueSettingItem(
        title = repeatTitle,
        summary = repeatDesc,
        value = repeatValue,
        onClick = { onRepeatCycleClick(onSaveMode, modeState) },
        modifier = Modifier.fillMaxWidth()
    )
}

private fun onRepeatCycleClick(onSaveMode: (Mode) -> Boolean, modeState: MutableState<Mode>) {
    onSaveMode(readMode(modeState))
}

private fun onDrivingSettingClick(onSaveMode: (Mode) -> Boolean, modeState: MutableState<Mode>) {
    onSaveMode(readMode(modeState))
}

@Composable
private fun ColumnScope.DrivingItem(
    onSaveMode: (Mode) -> Boolean,
    modeState: MutableState<Mode>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text column all leftover width, which keeps the chevron and switch at
        // the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.driving_when_driving),
                style = MiuixTheme.textStyles.body1
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.mode_driving_desc),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                style = MiuixTheme.textStyles.body2
            )
        }

        Spacer(modifier = Modifier.width(12.dp))
        // No content description, so accessibility services skip the chevron.
        Icon(
            imageVector = MiuixIcons.Symbol.ChevronForward.toImageVector(),
            contentDescription = null,
            tint = MiuixTheme.colorScheme.onSurfaceVariantActions
        )
        Spacer(modifier = Modifier.width(12.dp))
        Switch(
            checked = readMode(modeState).settings.drivingAutoDetect,
            onCheckedChange = { enabled ->
                val updatedMode = readMode(modeState).copy(
                    settings = readMode(modeState).settings.copy(drivingAutoDetect = enabled)
                )
                saveModeChange(onSaveMode, modeState, updatedMode)
            }
        )
    }
}
