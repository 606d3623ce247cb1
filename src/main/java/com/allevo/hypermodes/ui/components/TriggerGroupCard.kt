/*
 * Renders a card for one mode trigger group, either a single trigger or a compound set, with a
 * delete button and an optional edit action. TriggerGroupCard lays out the card and, for each
 * trigger it shows, combines triggerTitle (a fixed label per trigger type) with triggerDescription
 * (text built from that trigger's settings) through the trigger_summary resource. The description
 * can look up installed app labels, paired Bluetooth device names and imported intent definitions,
 * so it reads from the current Context while composing.
 */
package com.allevo.hypermodes.ui.components

import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.ImportedIntentStore
import com.allevo.hypermodes.data.LocationTransition
import com.allevo.hypermodes.data.ModeTrigger
import com.allevo.hypermodes.data.ModeTriggerGroup
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Delete
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun TriggerGroupCard(
    group: ModeTriggerGroup,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    onEdit: (() -> Unit)? = null
) {
    // Resolved once, outside the conditional modifier, because stringResource must be called from
    // composable scope and the same label serves both tap and long-press.
    val editLabel = stringResource(R.string.edit_compound_trigger)
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .then(
                if (onEdit != null) {
                    // Tap and long-press both run onEdit, so either gesture opens the editor.
                    Modifier.combinedClickable(
                        onClickLabel = editLabel,
                        role = Role.Button,
                        onLongClickLabel = editLabel,
                        onLongClick = onEdit,
                        onClick = onEdit
                    )
                } else {
                    // Without onEdit the card gets no click handling at all, so it is not
                    // announced as a button.
                    Modifier
                }
            )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A Single group shows one summary line, while a Compound group shows a heading
                // and then one smaller summary line per contained trigger.
                when (group) {
                    is ModeTriggerGroup.Single -> {
                        Text(
                            text = stringResource(R.string.trigger_summary, triggerTitle(group.trigger), triggerDescription(group.trigger)),
                            modifier = Modifier.weight(1f),
                            style = MiuixTheme.textStyles.body1
                        )
                    }
                    is ModeTriggerGroup.Compound -> {
                        // The weight lets the trigger text take the remaining width and wrap, so
                        // the 48 dp delete button keeps its size on the right.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = group.name ?: stringResource(R.string.trigger_group_and_logic),
                                style = MiuixTheme.textStyles.body1
                            )
                            group.triggers.forEach { trigger ->
                                val title = triggerTitle(trigger)
                                val description = triggerDescription(trigger)
                                Text(
                                    text = stringResource(R.string.trigger_summary, title, description),
                                    style = MiuixTheme.textStyles.body2
                                )
                            }
                        }
                    }
                }

                // Removal is only reachable through this button, not through the card's own click.
                IconButton(
                    onClick = onRemove,
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(
                        imageVector = MiuixIcons.Delete,
                        contentDescription = stringResource(R.string.remove)
                    )
                }
            }
        }
    }
}

/**
 * Maps each trigger subtype to its fixed type label; the when has no else branch, so every
 * ModeTrigger subtype must be listed here.
 */
@Composable
private fun triggerTitle(trigger: ModeTrigger): String = when (trigger) {
    is ModeTrigger.Time -> stringResource(R.string.trigger_time)
    is ModeTrigger.App -> stringResource(R.string.trigger_app)
    is ModeTrigger.Wifi -> stringResource(R.string.trigger_wifi)
    is ModeTrigger.Bluetooth -> stringResource(R.string.trigger_bluetooth)
    is ModeTrigger.Music -> stringResource(R.string.trigger_music)
    is ModeTrigger.Location -> stringResource(R.string.trigger_location)
    is ModeTrigger.Intent -> stringResource(R.string.trigger_intent)
    is ModeTrigger.Battery -> stringResource(R.string.trigger_battery)
    is ModeTrigger.Nfc -> stringResource(R.string.trigger_nfc)
    is ModeTrigger.Holiday -> stringResource(R.string.trigger_holiday)
}

@Composable
fun triggerDescription(trigger: ModeTrigger): String {
    val context = LocalContext.current
    // Loaded once and kept by remember without keys, so changes to the imported store are not
    // picked up while this call stays in the composition; it is loaded even when the trigger is
    // not an Intent trigger.
    val importedIntents = remember { ImportedIntentStore.loadAll(context) }
    val listSeparator = stringResource(R.string.list_separator)
    return when (trigger) {
        is ModeTrigger.Time -> {
            // Hours are not padded and minutes are padded to two digits, so 7 and 5 give "7:05"
            // and 18 and 30 give "18:30".
            val start = "%d:%02d".format(trigger.schedule.startHour, trigger.schedule.startMinute)
            val end = "%d:%02d".format(trigger.schedule.endHour, trigger.schedule.endMinute)
            stringResource(R.string.trigger_time_range, start, end)
        }
        is ModeTrigger.App -> {
            val packageManager = context.packageManager
            // Remembered per PackageManager so the lookup lambda is not rebuilt on every
            // recomposition; a package that is not installed is shown by its raw package name.
            val appLabelFor = remember(packageManager) {
                { pkg: String ->
                    try {
                        val info = packageManager.getApplicationInfo(pkg, 0)
                        packageManager.getApplicationLabel(info).toString()
                    } catch (_: PackageManager.NameNotFoundException) {
                        pkg
                    }
                }
            }
            // An empty package list produces an empty string.
            trigger.packageNames.joinToString(separator = listSeparator, transform = appLabelFor)
        }
        is ModeTrigger.Wifi -> trigger.ssids.joinToString(separator = listSeparator)
        is ModeTrigger.Bluetooth -> {
            // The car-audio flag takes precedence, and the stored addresses are ignored when it is
            // set.
            if (trigger.matchAnyCarAudio) {
                stringResource(R.string.any_car_bluetooth)
            } else {
                // The adapter is null when the Bluetooth service is unavailable, and then every
                // entry falls back to its raw address.
                val bluetoothAdapter = context.getSystemService(BluetoothManager::class.java)?.adapter
                val labelFor = remember(bluetoothAdapter) {
                    { address: String ->
                        try {
                            // A missing Bluetooth permission raises SecurityException and a
                            // malformed address raises IllegalArgumentException; in both cases,
                            // and when the device has no name, the address itself is shown.
                            bluetoothAdapter?.getRemoteDevice(address)?.name ?: address
                        } catch (_: SecurityException) {
                            address
                        } catch (_: IllegalArgumentException) {
                            address
                        }
                    }
                }
                trigger.deviceAddresses.joinToString(separator = listSeparator, transform = labelFor)
            }
        }
        is ModeTrigger.Music -> {
            stringResource(R.string.trigger_on_music)
        }
        is ModeTrigger.Location -> {
            // Any transition other than ARRIVE gets the leave wording.
            val messageId = if (trigger.transition == LocationTransition.ARRIVE)
                R.string.trigger_on_location_arrive
            else
                R.string.trigger_on_location_leave
            // When the target has no address name, the generic location label is used in the
            // sentence.
            stringResource(messageId, trigger.target.addressName ?: stringResource(R.string.location_trigger))
        }
        is ModeTrigger.Intent -> {
            // Prefer the name of an imported action that declares one of the trigger's intents
            val config = importedIntents.firstNotNullOfOrNull { intentConfig ->
                if (intentConfig.packageName != trigger.packageName) return@firstNotNullOfOrNull null
                // Within a config from the same package, the first action that lists either the
                // activate or the deactivate action supplies the name, and a matching action with
                // a null name lets the search move on to later configs.
                intentConfig.intents.firstOrNull { action ->
                    action.intents.any { it == trigger.activateAction || it == trigger.deactivateAction }
                }?.name
            }
            // If no name is found, the raw activate action is shown, and if that is null too, the
            // generic intent label is used.
            config ?: trigger.activateAction ?: stringResource(R.string.intent_trigger)
        }
        is ModeTrigger.Battery -> {
            // Operator is a plain string, and any value other than "above" or "below", including
            // unknown ones, gets the equal-to wording.
            when (trigger.operator) {
                "above" -> stringResource(R.string.trigger_on_battery_above, trigger.threshold)
                "below" -> stringResource(R.string.trigger_on_battery_below, trigger.threshold)
                else -> stringResource(R.string.trigger_on_battery_equal, trigger.threshold)
            }
        }
        is ModeTrigger.Nfc -> {
            // A blank tag ID, meaning empty or whitespace only, stands for any NFC tag.
            if (trigger.tagId.isBlank()) {
                stringResource(R.string.trigger_on_nfc_any)
            } else {
                stringResource(R.string.trigger_on_nfc, trigger.tagId)
            }
        }
        is ModeTrigger.Holiday -> {
            // Only this exact kind literal gets the workday text, and every other kind value gets
            // the holiday text.
            if (trigger.kind == "工作日") {
                stringResource(R.string.trigger_on_workday)
            } else {
                stringResource(R.string.trigger_on_holiday)
            }
        }
    }
}
