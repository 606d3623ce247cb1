/*
 * Shows a settings page where the user picks how driving is detected, and lists the phone's bonded
 * Bluetooth devices. The chosen mode is kept in a local draft that starts from the passed-in Mode.
 * Each pick goes through onSave, and only an accepted save updates the draft, marks setup as done
 * and requests permissions. When the page first opens with auto-detect on, it asks only for the
 * permissions the current mode still lacks. The option cards read their selected state from the
 * draft, so the radio buttons follow successful saves.
 */
package com.allevo.hypermodes.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.ui.components.GlassBackButton
import com.allevo.hypermodes.ui.components.GlassPageScaffold
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.RadioButton
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.glass.GlassTopAppBar
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

@Composable
fun DrivingDetectScreen(mode: Mode, onBack: () -> Unit, onSave: (Mode) -> Boolean) {
    // System back goes to the same onBack as the top-bar back button.
    BackHandler(onBack = onBack)
    // Seeded from mode only on first composition; a different mode passed in later is not picked
    // up, and the draft changes only through select.
    var draft by remember { mutableStateOf(mode) }
    val scrollBehavior = MiuixScrollBehavior()
    val context = LocalContext.current

    // The permission result callback is empty, so a denial does not change the selection or the
    // page.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    // Saves the chosen detection mode and, if accepted, requests the permissions it needs
    fun select(detectMode: Int) {
        // Only the nested drivingDetectMode changes. For example, a draft with mode 0 and
        // select(1) gives a copy whose settings keep every other field and have mode 1.
        val updated = draft.copy(settings = draft.settings.copy(drivingDetectMode = detectMode))
        // A rejected save returns here, before the draft, the stored flag and the permission
        // request, so the radio stays on the previous choice.
        if (!onSave(updated)) return
        draft = updated
        // Choosing a detection method completes the setup; the modes list reads this flag.
        context.getSharedPreferences("hypermodes_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("driving_setup_done", true).apply()
        // Mode 1 asks for Bluetooth connect and activity recognition; any other value asks only
        // for Bluetooth connect. The whole set is requested without checking what is already
        // granted.
        permLauncher.launch(
            if (detectMode == 1) arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACTIVITY_RECOGNITION)
            else arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        )
    }

    // Keyed on Unit, so this runs once each time the screen enters composition, not after each
    // select.
    LaunchedEffect(Unit) {
        if (draft.settings.drivingAutoDetect) {
            // Same mapping as in select: 1 needs both permissions, and every other mode needs only
            // Bluetooth connect.
            val perms = when (draft.settings.drivingDetectMode) {
                1 -> arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACTIVITY_RECOGNITION)
                else -> arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
            }
            // Keeps only the permissions not yet granted. For example, mode 1 with Bluetooth
            // connect granted gives needed = [ACTIVITY_RECOGNITION]; if nothing is missing, no
            // dialog opens.
            val needed = perms.filter { ContextCompat.checkSelfPermission(context, it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
            if (needed.isNotEmpty()) permLauncher.launch(needed.toTypedArray())
        }
    }

    GlassPageScaffold(
        topBar = {
            GlassTopAppBar(
                title = stringResource(R.string.driving_dnd),
                backdrop = LocalPageBackdrop.current,
                scrollBehavior = scrollBehavior,
                navigationIcon = { GlassBackButton(onClick = onBack) }
            )
        },
        content = {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .scrollEndHaptic()
                    .overScrollVertical()
                    .nestedScroll(scrollBehavior.nestedScrollConnection),
                contentPadding = it
            ) {
                // The explanatory text is the first list item, so it scrolls with the options.
                item { ModeDesc(textId = R.string.driving_desc) }

                // 模式选择单选
                item {
                    // Both options call select with a fixed value, and selection is worked out
                    // from the draft rather than from a separate flag.
                    DrivingDetectOption(
                        title = stringResource(R.string.use_bluetooth),
                        subtitle = stringResource(R.string.use_bluetooth_desc),
                        selected = draft.settings.drivingDetectMode == 0,
                        onClick = { select(0) }
                    )
                }
                item {
                    DrivingDetectOption(
                        title = stringResource(R.string.use_motion_bluetooth),
                        subtitle = stringResource(R.string.use_motion_bluetooth_desc),
                        selected = draft.settings.drivingDetectMode == 1,
                        onClick = { select(1) }
                    )
                }

                // A heading, then the card of bonded devices.
                item { SmallTitle(text = stringResource(R.string.init_bt_address)) }
                item { InitBtAddressCard() }
            }
        }
    )
}

@Composable
private fun DrivingDetectOption(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    // The card and its radio button share onClick, so a tap anywhere on the card picks that
    // option.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 12.dp),
        insideMargin = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        onClick = onClick
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = selected, onClick = onClick)
            Spacer(modifier = Modifier.width(12.dp))
            // The weight lets the text column take the width left after the radio button and
            // spacer, so long subtitles wrap instead of pushing the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, style = MiuixTheme.textStyles.body1)
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = subtitle, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2)
            }
        }
    }
}

/** The page's explanation under the top bar. */
@Composable
fun ModeDesc(textId: Int) {
    Text(
        text = stringResource(textId),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        style = MiuixTheme.textStyles.body2,
    )
}

/** The bonded Bluetooth devices with their addresses, as the Bluetooth option matches them. */
@Composable
fun InitBtAddressCard() {
    val context = LocalContext.current
    // Remembered without a key, the device list is read once; devices bonded while the page is
    // open appear only after it leaves composition and is shown again.
    val devices = remember { bondedDevices(context) }
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 12.dp),
        insideMargin = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // With an empty list, this message is the only content because the loop below draws
        // nothing.
        if (devices.isEmpty()) {
            Text(
                text = stringResource(R.string.no_bluetooth_devices),
                modifier = Modifier.fillMaxWidth(),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                textAlign = TextAlign.Center,
                style = MiuixTheme.textStyles.body2,
            )
        }
        // Each device shows its name, then its address in the summary color, with an 8dp gap at
        // the bottom that separates the entries.
        devices.forEach { device ->
            Text(text = device.name, style = MiuixTheme.textStyles.body1)
            Text(
                text = device.address,
                modifier = Modifier.padding(bottom = 8.dp),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                style = MiuixTheme.textStyles.body2,
            )
        }
    }
}
