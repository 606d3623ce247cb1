/*
 * The draft input of each value dialog is remembered against show, so closing and reopening starts
 * again from the initial values. Done is enabled only while the draft parses into range, and the
 * parsed value goes to onConfirm. NumberField and DialogButtons are shared by the value dialogs.
 * They give a number keyboard and the Cancel and Done row. The type dialog reports a key from
 * triggerTypes rather than a label.
 */
package com.allevo.hypermodes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.extra.SuperArrow
import top.yukonga.miuix.kmp.glass.GlassDialog
import top.yukonga.miuix.kmp.glass.GlassTextField
import top.yukonga.miuix.kmp.theme.MiuixTheme

// The dialogs that pick a trigger for a mode: single or compound, then the kind of trigger, then
// its value. Each only reports the choice; the caller hides it and stores the result.

/** Trigger kinds in the order offered, with their stored key. */
private val triggerTypes = listOf(
    "time" to R.string.trigger_time,
    "battery" to R.string.trigger_battery,
    "holiday" to R.string.trigger_holiday,
    "nfc" to R.string.trigger_nfc,
    "app" to R.string.trigger_app,
    "wifi" to R.string.trigger_wifi,
    "location" to R.string.trigger_location,
    "bluetooth" to R.string.trigger_bluetooth,
    "intent" to R.string.trigger_intent,
    "music" to R.string.trigger_music,
)

/**
 * Two arrow rows; each calls only its own callback, and a dismiss goes to onDismiss.
 */
@Composable
fun TriggerTypeSelectionDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    onSingleTrigger: () -> Unit,
    onCompoundTrigger: () -> Unit,
) {
    GlassDialog(onDismissRequest = onDismiss, show = show, backdrop = LocalPageBackdrop.current) {
        SuperArrow(title = stringResource(R.string.add_trigger), onClick = onSingleTrigger)
        SuperArrow(title = stringResource(R.string.compound_trigger), onClick = onCompoundTrigger)
    }
}

/**
 * Every entry of triggerTypes becomes a row. onSelectType receives the key, for example "wifi",
 * not the label.
 */
@Composable
fun TriggerSelectionDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    onSelectType: (String) -> Unit,
) {
    GlassDialog(
        onDismissRequest = onDismiss,
        show = show,
        backdrop = LocalPageBackdrop.current,
        title = stringResource(R.string.add_trigger),
    ) {
        triggerTypes.forEach { (type, label) ->
            SuperArrow(title = stringResource(label), onClick = { onSelectType(type) })
        }
    }
}

/** Hour and minute as two number fields; values outside the clock are refused. */
@Composable
fun TimePickerDialog(
    label: String,
    initialHour: Int,
    initialMinute: Int,
    show: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (hour: Int, minute: Int) -> Unit,
) {
    // Keyed on show alone: the values the dialog opened with stay while it is open.
    val hour = remember(show) { TextFieldState(initialHour.toString()) }
    // The minute is padded to two digits, so 5 shows as "05"; the hour is not padded.
    val minute = remember(show) { TextFieldState("%02d".format(initialMinute)) }
    GlassDialog(onDismissRequest = onDismiss, show = show, backdrop = LocalPageBackdrop.current, title = label) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NumberField(hour, Modifier.weight(1f))
            Text(":", modifier = Modifier.padding(horizontal = 8.dp), style = MiuixTheme.textStyles.title2)
            NumberField(minute, Modifier.weight(1f))
        }
        // Parsed again on each recomposition: "7" and "07" both give 7, while "24" or an empty
        // field gives null.
        val h = hour.text.toString().toIntOrNull()?.takeIf { it in 0..23 }
        val m = minute.text.toString().toIntOrNull()?.takeIf { it in 0..59 }
        // The !! calls run only from an enabled Done, and Done is enabled only when both values
        // are non-null.
        DialogButtons(enabled = h != null && m != null, onDismiss = onDismiss) { onConfirm(h!!, m!!) }
    }
}

/** A battery level from 0 to 100 and whether the trigger fires below, above or at it. */
@Composable
fun BatteryTriggerPickerDialog(
    initialLevel: Int,
    initialCondition: String,
    show: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (level: Int, condition: String) -> Unit,
) {
    val level = remember(show) { TextFieldState(initialLevel.toString()) }
    // Remembered against show like the level, so a reopened dialog returns to initialCondition.
    var condition by remember(show) { mutableStateOf(initialCondition) }
    GlassDialog(
        onDismissRequest = onDismiss,
        show = show,
        backdrop = LocalPageBackdrop.current,
        title = stringResource(R.string.trigger_battery),
    ) {
        NumberField(level, Modifier.fillMaxWidth())
        // For input such as "150" or "", value is null: the condition labels show 0 and Done stays
        // disabled.
        val value = level.text.toString().toIntOrNull()?.takeIf { it in 0..100 }
        // Tapping a button only marks it active. The key string, "below", "above" or "equal", is
        // what onConfirm receives.
        listOf(
            "below" to R.string.trigger_on_battery_below,
            "above" to R.string.trigger_on_battery_above,
            "equal" to R.string.trigger_on_battery_equal,
        ).forEach { (key, text) ->
            GlassActionButton(
                text = stringResource(text, value ?: 0),
                onClick = { condition = key },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                active = condition == key,
            )
        }
        DialogButtons(enabled = value != null, onDismiss = onDismiss) { onConfirm(value!!, condition) }
    }
}

/** An NFC tag id in hex as NfcDispatchActivity reports it; a blank id matches any tag. */
@Composable
fun NfcTriggerPickerDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (tagId: String) -> Unit,
) {
    // Empty each time show changes; no initial tag id is passed in.
    val tagId = remember(show) { TextFieldState() }
    GlassDialog(
        onDismissRequest = onDismiss,
        show = show,
        backdrop = LocalPageBackdrop.current,
        title = stringResource(R.string.trigger_nfc),
    ) {
        GlassTextField(state = tagId, label = stringResource(R.string.trigger_on_nfc_any), useLabelAsPlaceholder = true)
        // Normalized before the check, so " 04A1B2 " becomes "04a1b2".
        val id = tagId.text.toString().trim().lowercase()
        // all() is true for an empty id, so Done stays enabled with nothing typed and onConfirm
        // then gets "". Any other character, such as the ':' in "04:a1", disables Done.
        DialogButtons(enabled = id.all { it in "0123456789abcdef" }, onDismiss = onDismiss) { onConfirm(id) }
    }
}

/**
 * Asks for a number keyboard but does not filter what is typed; the callers' parsing rejects bad
 * text.
 */
@Composable
private fun NumberField(state: TextFieldState, modifier: Modifier) {
    GlassTextField(
        state = state,
        modifier = modifier,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

@Composable
private fun DialogButtons(enabled: Boolean, onDismiss: () -> Unit, onDone: () -> Unit) {
    Spacer(Modifier.height(16.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(text = stringResource(R.string.cancel), onClick = onDismiss, modifier = Modifier.weight(1f))
        GlassActionButton(
            text = stringResource(R.string.done),
            onClick = onDone,
            modifier = Modifier.weight(1f),
            enabled = enabled,
        )
    }
}
