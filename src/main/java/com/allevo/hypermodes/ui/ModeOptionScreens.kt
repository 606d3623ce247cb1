package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeSchedule
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.extra.SuperSwitch
import top.yukonga.miuix.kmp.glass.GlassDialog
import java.text.DateFormatSymbols
import java.util.Calendar

/** Weekdays in repeat-mask order: bit 0 is Monday and bit 6 Sunday, as repeatSummary reads it. */
private val repeatWeekdays = listOf(
    Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
    Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY,
)

/** The days of the schedule's repeat mask; each tap saves the mode at once. */
@Composable
fun RepeatScreen(mode: Mode, onBack: () -> Unit, onSave: (Mode) -> Boolean) {
    // Follows only saves that went through, so a refused save leaves the marks as they were.
    var modeState by remember { mutableStateOf(mode) }
    val schedule = modeState.settings.schedule ?: ModeSchedule()
    val dayNames = DateFormatSymbols.getInstance().weekdays

    PickerPage(title = stringResource(R.string.repeat_cycle), onBack = onBack, onDone = null) {
        item(content = RepeatScreenSingletons.spacer12A)
        items(repeatWeekdays.size) { bit ->
            val mask = 1 shl bit
            PickerCheckRow(dayNames[repeatWeekdays[bit]], null, schedule.repeatDays and mask != 0, onClick = {
                val updated = modeState.copy(
                    settings = modeState.settings.copy(schedule = schedule.copy(repeatDays = schedule.repeatDays xor mask)),
                )
                if (onSave(updated)) modeState = updated
            })
        }
        item(content = RepeatScreenSingletons.spacer24A)
    }
}

/** The display settings a mode holds: the edge effect while it is on. Saved at once. */
@Composable
fun DisplayOptionsScreen(mode: Mode, onBack: () -> Unit, onSave: (Mode) -> Boolean) {
    var modeState by remember { mutableStateOf(mode) }

    PickerPage(title = stringResource(R.string.display_settings), onBack = onBack, onDone = null) {
        item(content = DisplayOptionsScreenSingletons.spacer12)
        item {
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                SuperSwitch(
                    title = stringResource(R.string.visual_edge_effect),
                    summary = stringResource(R.string.visual_edge_effect_summary),
                    checked = modeState.settings.visualEffect,
                    onCheckedChange = { on ->
                        val updated = modeState.copy(settings = modeState.settings.copy(visualEffect = on))
                        if (onSave(updated)) modeState = updated
                    },
                )
            }
        }
        item(content = DisplayOptionsScreenSingletons.spacer24)
    }
}

/** Minutes before bedtime the clock reminds; 0 is no reminder. */
private val sleepReminderChoices = listOf(0, 10, 15, 30, 45, 60)

/** Picks how long before bedtime the clock app reminds; a tap confirms. */
@Composable
fun SleepReminderDialog(show: Boolean, currentMinutes: Int, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) {
    GlassDialog(
        onDismissRequest = onDismiss,
        show = show,
        backdrop = LocalPageBackdrop.current,
        title = stringResource(R.string.sleep_reminder_title),
    ) {
        LazyColumn {
            items(sleepReminderChoices) { minutes ->
                PickerCheckRow(reminderSummary(minutes), null, minutes == currentMinutes, onClick = { onConfirm(minutes) })
            }
        }
    }
}

/** Which callers get through while the mode is on: 0 none, 1 all contacts, 2 starred ones. */
@Composable
fun ContactFilterDialog(show: Boolean, currentFilter: Int, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) {
    GlassDialog(
        onDismissRequest = onDismiss,
        show = show,
        backdrop = LocalPageBackdrop.current,
        title = stringResource(R.string.contact_filter_title),
    ) {
        listOf(R.string.no_contacts, R.string.all_contacts, R.string.starred_contacts).forEachIndexed { filter, label ->
            PickerCheckRow(stringResource(label), null, filter == currentFilter, onClick = { onConfirm(filter) })
        }
    }
}
