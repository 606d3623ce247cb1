/*
 * Builds the pieces the mode detail page is assembled from: section titles, removable and "add"
 * rows, switch and value rows, text summaries of a mode's settings, the schedule card and the
 * wallpaper panel. Most of them hold no state and report taps through callbacks, so the caller
 * stores the change and passes the new value back in. ScheduleCard keeps local state only for
 * whether each time picker is open. The summary functions read localized strings with
 * stringResource, so they can only be called during composition.
 */
package com.allevo.hypermodes.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeSchedule
import com.allevo.hypermodes.data.ModeSettings
import com.allevo.hypermodes.data.WallpaperEditRecovery
import com.allevo.hypermodes.data.WallpaperSnapshotBridge
import com.allevo.hypermodes.ui.components.TimePickerDialog
import com.allevo.hypermodes.ui.components.WallpaperOverviewCard
import java.text.DateFormatSymbols
import java.util.Calendar
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.extra.SuperSwitch
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Close
import top.yukonga.miuix.kmp.icon.extended.Delete
import top.yukonga.miuix.kmp.theme.MiuixTheme

// The small composables the mode detail page is built from.

enum class ActionButtonStyle { Normal, Accent }

@Composable
fun TriggerSectionTitle(text: String) {
    // Uses the 28dp start, 16dp top and 8dp bottom insets of the headers in
    // ModeDetailScreenSingletons, but passes them as insideMargin instead of a padding modifier.
    SmallTitle(text = text, insideMargin = PaddingValues(start = 28.dp, top = 16.dp, end = 0.dp, bottom = 8.dp))
}

/** One removable row, such as a driving device. */
@Composable
fun TriggerRowCard(icon: String, text: String, onDelete: () -> Unit) {
    // The 12dp side and bottom padding matches DrivingIntroCard and ScheduleCard, so stacked cards
    // line up and keep even gaps.
    Card(modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
        Row(modifier = Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text = icon, style = MiuixTheme.textStyles.title2)
            Spacer(Modifier.width(16.dp))
            // The weight takes all spare width, which pushes the delete button to the end however
            // short the text is.
            Text(text = text, modifier = Modifier.weight(1f), style = MiuixTheme.textStyles.body1)
            // A 48dp size keeps the touch target large even though the icon is drawn smaller.
            IconButton(onClick = onDelete, modifier = Modifier.size(48.dp)) {
                Icon(imageVector = MiuixIcons.Delete, contentDescription = stringResource(R.string.remove))
            }
        }
    }
}

/** "＋" and a label, as the content of an add card. */
@Composable
fun TriggerAddRow(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Uses the same glyph, color, style and 16dp gap as addDeviceRow and addTriggerRow, so
        // every "add" label starts at the same offset.
        Text(text = "\uFF0B", color = MiuixTheme.colorScheme.onSurface, style = MiuixTheme.textStyles.title2)
        Spacer(Modifier.width(16.dp))
        Text(text = text, style = MiuixTheme.textStyles.body1)
    }
}

/** Closes the page with room below the last card. */
@Composable
fun ModeFeatureHintsPanel() {
    Spacer(Modifier.height(24.dp))
}

@Composable
fun AdaptiveHeroDescription(text: String) {
    // The 28dp horizontal inset matches the section titles, so the centred text lines up with
    // their edges.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        textAlign = TextAlign.Center,
        style = MiuixTheme.textStyles.body1,
    )
}

/** Bedtime item; nothing in the code says what it shows, so it shows nothing. */
@Composable
fun FullscreenMode() = Unit

@Composable
fun DrivingIntroCard() {
    Card(modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
        Text(
            text = stringResource(R.string.driving_desc),
            modifier = Modifier.padding(16.dp),
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            style = MiuixTheme.textStyles.body2,
        )
    }
}

/** A dialog body with a title, an optional close button, and [content] below. */
@Composable
fun GlassDialogContent(title: String, showClose: Boolean, onClose: () -> Unit, content: @Composable () -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title is centred in the width the close button leaves, so when showClose is true
            // its centre moves left by the button's width.
            Text(title, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, style = MiuixTheme.textStyles.title3)
            if (showClose) {
                IconButton(onClick = onClose) {
                    Icon(imageVector = MiuixIcons.Close, contentDescription = stringResource(R.string.cancel))
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        content()
    }
}

/** A row with a switch, or a link row when [onClick] is given; [addon] sits before the end. */
@Composable
fun SettingItem(
    title: String,
    subtitle: String,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    addon: (@Composable () -> Unit)? = null,
) {
    // A row gets one input handler. With onClick it acts as a link and onChange is never called.
    // Without it the whole row toggles and calls onChange with the opposite of value.
    val action = if (onClick != null) {
        Modifier.clickable(role = Role.Button, onClick = onClick)
    } else {
        Modifier.toggleable(value, role = Role.Switch, onValueChange = onChange)
    }
    Row(modifier = modifier.then(action).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MiuixTheme.textStyles.body1)
            if (subtitle.isNotEmpty()) {
                Text(subtitle, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2)
            }
        }
        addon?.invoke()
        // onCheckedChange is null, so the switch only shows state, and a tap anywhere on the row
        // goes through the row's toggleable once.
        if (onClick == null) Switch(checked = value, onCheckedChange = null)
    }
}

/** A link row showing its current [value] at the end. */
@Composable
fun ValueSettingItem(title: String, summary: String, value: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier = modifier.clickable(role = Role.Button, onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MiuixTheme.textStyles.body1)
            // An empty summary draws no second line; ScheduleCard passes "" so its rows show only
            // the title and the value.
            if (summary.isNotEmpty()) {
                Text(summary, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2)
            }
        }
        Text(value, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2)
    }
}

/** The icons of the first few [packages]; an app that is gone shows nothing. */
@Composable
fun AppIconStack(packages: List<String>, modifier: Modifier = Modifier) {
    val packageManager = LocalContext.current.packageManager
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // At most three icons are shown; extra packages are ignored.
        packages.take(3).forEach { pkg ->
            val icon = remember(pkg) {
                // The icon is loaded once per package name. Any failure, such as an uninstalled
                // app, gives null, so that package is skipped with no placeholder and the next
                // icon moves up. The bitmap is 96x96 px and drawn at 28dp.
                runCatching { packageManager.getApplicationIcon(pkg).toBitmap(96, 96).asImageBitmap() }.getOrNull()
            }
            if (icon != null) Image(icon, contentDescription = null, modifier = Modifier.size(28.dp))
        }
    }
}

@Composable
fun ThemedTopAppBar(title: String, navigationIcon: @Composable () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        navigationIcon()
        Spacer(Modifier.width(12.dp))
        Text(title, style = MiuixTheme.textStyles.title2)
    }
}

/** Minutes before bedtime as shown in a list; 0 reads as off. */
@Composable
fun reminderSummary(minutes: Int): String =
    if (minutes <= 0) stringResource(R.string.option_off) else "%d:%02d".format(minutes / 60, minutes % 60)

@Composable
fun displayOptionsSummary(settings: ModeSettings): String =
    stringResource(if (settings.visualEffect) R.string.option_on else R.string.option_off)

/** The device settings this mode changes, by name. */
@Composable
fun deviceControlSummary(settings: ModeSettings): String {
    // Lists each setting that holds a non-null value, whatever that value is, in this fixed order.
    // For example, if only enableWifi and silentMode are set, the result is the Wi-Fi label, the
    // separator, then the silent label.
    val names = listOf(
        settings.performanceMode to R.string.performance_mode,
        settings.enable5g to R.string.five_g_network,
        settings.enableWifi to R.string.wifi_control,
        settings.enableBluetooth to R.string.bluetooth_control,
        settings.enableHotspot to R.string.hotspot_control,
        settings.silentMode to R.string.silent_mode,
        settings.airplaneMode to R.string.airplane_mode,
        settings.preferredSimSlot to R.string.preferred_sim,
        settings.enableMotionSicknessRelief to R.string.motion_sickness_relief,
    ).filter { it.first != null }.map { stringResource(it.second) }
    // When nothing is set, the list is the single "off" label instead of an empty string.
    return names.ifEmpty { listOf(stringResource(R.string.option_off)) }.joinToString(stringResource(R.string.list_separator))
}

/** The mode's time window: on/off, start, end and the days it repeats on (bit 0 is Monday). */
@Composable
fun ScheduleCard(schedule: ModeSchedule, onScheduleChange: (ModeSchedule) -> Unit) {
    // Each flag opens its own TimePickerDialog below. Both the dismiss and confirm callbacks clear
    // the flag.
    var editingStart by remember { mutableStateOf(false) }
    var editingEnd by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
        SuperSwitch(
            title = stringResource(R.string.when_to_turn_on),
            checked = schedule.enabled,
            onCheckedChange = { onScheduleChange(schedule.copy(enabled = it)) },
        )
        // Times are zero-padded to two digits, so 7 and 5 show as "07:05".
        ValueSettingItem(stringResource(R.string.start_time), "", "%02d:%02d".format(schedule.startHour, schedule.startMinute), { editingStart = true })
        ValueSettingItem(stringResource(R.string.end_time), "", "%02d:%02d".format(schedule.endHour, schedule.endMinute), { editingEnd = true })
        // shortWeekdays is indexed by Calendar day constants, which is why names[day] is used and
        // the list position is not.
        val names = DateFormatSymbols.getInstance().shortWeekdays
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            // The list position is the mask bit: Monday is bit 0 and Sunday bit 6. For example,
            // repeatDays 31 (bits 0 to 4) marks Monday to Friday.
            listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
                Calendar.SATURDAY, Calendar.SUNDAY).forEachIndexed { bit, day ->
                val on = schedule.repeatDays and (1 shl bit) != 0
                Text(
                    names[day],
                    modifier = Modifier.toggleable(on, role = Role.Checkbox) {
                        // XOR flips only the tapped day, so tapping Saturday (bit 5) on 31 reports
                        // 63. Nothing is kept locally, so the mark changes only when the caller
                        // passes the new schedule back.
                        onScheduleChange(schedule.copy(repeatDays = schedule.repeatDays xor (1 shl bit)))
                    },
                    color = if (on) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.onSurfaceVariantSummary,
                )
            }
        }
    }
    TimePickerDialog(stringResource(R.string.start_time), schedule.startHour, schedule.startMinute, editingStart, { editingStart = false }) { h, m ->
        editingStart = false
        // The flag is cleared before the change is reported, so the dialog closes even if the
        // caller does not accept the new time.
        onScheduleChange(schedule.copy(startHour = h, startMinute = m))
    }
    TimePickerDialog(stringResource(R.string.end_time), schedule.endHour, schedule.endMinute, editingEnd, { editingEnd = false }) { h, m ->
        editingEnd = false
        onScheduleChange(schedule.copy(endHour = h, endMinute = m))
    }
}

/**
 * The mode's wallpapers beside the current system ones. The edit buttons report the side
 * ("lock" or "desktop") through [onWallpaperChange]; a tap on a preview reports (null, null) to
 * refresh the current one. The current wallpaper is the last capture, re-read whenever
 * [previewVersionState] (the page's preview counter) moves.
 */
@Composable
fun ModeWallpaperPanel(
    mode: Mode,
    context: Context,
    wallpaperEditRecovery: WallpaperEditRecovery?,
    showWallpaperRecoveryPromptState: MutableState<Boolean>,
    showWallpaperRecoveryDialogState: MutableState<Boolean>,
    showWallpaperTipDialogState: MutableState<Boolean>,
    showWallpaperSheetState: MutableState<Boolean>,
    cropUriState: MutableState<Uri?>,
    showWallpaperPickerState: MutableState<Boolean>,
    previewVersionState: MutableIntState,
    onWallpaperChange: (String?, String?) -> Unit,
    onSaveMode: (Mode) -> Boolean,
) {
    // Reading intValue during composition makes this panel recompose whenever the page increments
    // the preview counter.
    val version = previewVersionState.intValue
    // Keyed on version, so the cached current wallpaper is read again only when the counter
    // changes, not on every recomposition.
    val current = remember(version) { WallpaperSnapshotBridge.readCachedCurrent(context) }
    // Lock-screen and desktop edits carry this mode's id with the side name, while a preview tap
    // reports two nulls.
    WallpaperOverviewCard(
        wallpaper = mode.settings.wallpaper,
        previewWallpaper = current,
        previewVersion = version,
        onEditLockScreen = { onWallpaperChange("lock", mode.id) },
        onEditDesktop = { onWallpaperChange("desktop", mode.id) },
        onRefreshPreview = { onWallpaperChange(null, null) },
    )
}
