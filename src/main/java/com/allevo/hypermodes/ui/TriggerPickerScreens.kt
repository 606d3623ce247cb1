/*
 * Full-page pickers that build mode triggers from Wi-Fi networks, Bluetooth devices, a typed
 * location or broadcast actions, and hand the result back through each screen's onDone. Every
 * screen draws through PickerPage, which gives back handling, a scrolling list and a Done bar
 * whose enabled state each screen works out from its own input. The Wi-Fi and Bluetooth screens
 * first ask for a permission with permissionAnswers, then load their list on Dispatchers.IO, and
 * load it again whenever the answer count changes. Until the first load ends the list is null and
 * a spinner row shows. Choices are sets of strings changed with toggled, and the rows are filtered
 * for display with matchesQuery.
 */
package com.allevo.hypermodes.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.ImportedIntentStore
import com.allevo.hypermodes.data.IntentAction
import com.allevo.hypermodes.data.IntentConfig
import com.allevo.hypermodes.data.LocationTarget
import com.allevo.hypermodes.data.LocationTransition
import com.allevo.hypermodes.data.ModeTrigger
import com.allevo.hypermodes.data.isValidIntentPackageName
import com.allevo.hypermodes.ui.components.GlassActionButton
import com.allevo.hypermodes.ui.components.GlassBackButton
import com.allevo.hypermodes.ui.components.GlassPageScaffold
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.InputField
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.SearchBar
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.extra.SuperArrow
import top.yukonga.miuix.kmp.glass.GlassDialog
import top.yukonga.miuix.kmp.glass.GlassTopAppBar
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic
import java.util.UUID

/**
 * The frame the picker and option pages share: a top bar with back, a list, and a Done bar
 * below it when [onDone] is set. System back does the same as the bar's back button.
 */
@Composable
internal fun PickerPage(
    title: String,
    onBack: () -> Unit,
    onDone: (() -> Unit)?,
    doneEnabled: Boolean = true,
    content: LazyListScope.() -> Unit,
) {
    BackHandler(onBack = onBack)
    // One scrollBehavior goes to both the top bar and the list's nestedScroll, so the bar is told
    // about list scrolling.
    val scrollBehavior = MiuixScrollBehavior()
    GlassPageScaffold(
        topBar = {
            GlassTopAppBar(
                title = title,
                backdrop = LocalPageBackdrop.current,
                scrollBehavior = scrollBehavior,
                navigationIcon = { GlassBackButton(onBack) },
            )
        },
        bottomBar = {
            if (onDone != null) {
                // The Done button is drawn only when onDone is non-null; doneEnabled disables it
                // but leaves it on screen.
                GlassActionButton(
                    text = stringResource(R.string.done),
                    onClick = onDone,
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    enabled = doneEnabled,
                )
            }
        },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .scrollEndHaptic()
                .overScrollVertical()
                .nestedScroll(scrollBehavior.nestedScrollConnection),
            contentPadding = innerPadding,
            content = content,
        )
    }
}

/** A tappable row with an optional icon and subtitle; a check mark shows it is chosen. */
@Composable
internal fun PickerCheckRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    onClick: () -> Unit,
    icon: ImageBitmap? = null,
) {
    // Because the Card takes onClick, the whole row is the tap target; the bottom padding keeps
    // consecutive rows 10dp apart.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 10.dp),
        insideMargin = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        onClick = onClick,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                // Rows without an icon start their text at the card's inner margin instead of
                // after this 40dp image and its 12dp gap.
                Image(bitmap = icon, contentDescription = null, modifier = Modifier.padding(end = 12.dp).size(40.dp))
            }
            // weight(1f) gives the text column all the width left over, which pushes the check
            // mark to the far end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, style = MiuixTheme.textStyles.body1)
                // Both null and "" leave out the second line, so the title then sits alone in the
                // row.
                if (!subtitle.isNullOrEmpty()) {
                    Text(
                        text = subtitle,
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        style = MiuixTheme.textStyles.footnote1,
                    )
                }
            }
            // Unchecked rows draw nothing here, so their text column grows slightly into the
            // space.
            if (checked) {
                Text(text = "✓", color = MiuixTheme.colorScheme.primary, style = MiuixTheme.textStyles.body1)
            }
        }
    }
}

/**
 * A search bar that never expands: expanded is fixed at false and its expand and search callbacks
 * do nothing, so it works as a plain filter field whose query the caller holds and updates through
 * onQueryChange.
 */
@Composable
internal fun PickerSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    label: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    SearchBar(
        inputField = {
            InputField(
                query = query,
                onQueryChange = onQueryChange,
                onSearch = {},
                expanded = false,
                onExpandedChange = {},
                label = label,
            )
        },
        onExpandedChange = {},
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        expanded = false,
        content = content,
    )
}

/** A small title above a one-line text field. */
@Composable
private fun LabeledField(label: String, value: String, onValueChange: (String) -> Unit) {
    Column {
        SmallTitle(text = label)
        // The label appears twice, as the SmallTitle above and as the field's own label.
        InputField(
            query = value,
            onQueryChange = onValueChange,
            onSearch = {},
            expanded = false,
            onExpandedChange = {},
            modifier = Modifier.padding(horizontal = 12.dp),
            label = label,
        )
    }
}

/** A blank query matches everything; otherwise any text containing it, ignoring case. */
internal fun matchesQuery(query: String, vararg texts: String): Boolean =
    query.isBlank() || texts.any { it.contains(query.trim(), ignoreCase = true) }

/**
 * Returns a new set with value removed if present, or added if not; for example {"a"}.toggled("a")
 * is {} and {"a"}.toggled("b") is {"a","b"}. The receiver is untouched, so callers assign the
 * result back to their state to trigger recomposition.
 */
internal fun Set<String>.toggled(value: String): Set<String> = if (value in this) this - value else this + value

/** Asks once for [permission] when it is missing; the count goes up with each answer. */
@Composable
private fun permissionAnswers(permission: String): Int {
    val context = LocalContext.current
    // Held across recompositions; callers key a LaunchedEffect on it so their load runs again
    // after each answer.
    var answers by remember { mutableIntStateOf(0) }
    // The result is ignored: a grant and a denial both raise the count by one.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { answers++ }
    // Keyed on Unit, so the check runs once when first composed, not on each recomposition.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the permission is already granted no dialog appears and the count stays 0, so
            // the caller loads only once.
            launcher.launch(permission)
        }
    }
    return answers
}

/** Networks by SSID, picked for a [ModeTrigger.Wifi]. */
@Composable
fun WifiPickerScreen(onBack: () -> Unit, onDone: (Set<String>) -> Unit) {
    val context = LocalContext.current
    // null means not loaded yet and shows the spinner; an empty list means loaded with nothing
    // found.
    var networks by remember { mutableStateOf<List<String>?>(null) }
    var query by remember { mutableStateOf("") }
    // Starts empty each time; this screen takes no earlier selection.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    // Scan results need the location permission; the list reloads once it is answered.
    val answers = permissionAnswers(Manifest.permission.ACCESS_FINE_LOCATION)
    // Runs at first composition with answers 0 and again after the permission answer. networks is
    // not reset to null first, so the old list stays visible while the new one loads.
    LaunchedEffect(answers) { networks = withContext(Dispatchers.IO) { wifiNetworks(context) } }

    // Done passes the whole set of chosen SSIDs and is disabled while the set is empty.
    PickerPage(
        title = stringResource(R.string.trigger_wifi),
        onBack = onBack,
        onDone = { onDone(selected) },
        doneEnabled = selected.isNotEmpty(),
    ) {
        // The lambdas kept in WifiPickerScreenSingletons capture nothing, so the same instances
        // are passed on every recomposition.
        item(content = WifiPickerScreenSingletons.spacer12)
        item {
            PickerSearchBar(query, { query = it }, stringResource(R.string.automation_param_ssid),
                WifiPickerScreenSingletons.searchBarContent)
        }
        // Copied to a local because a delegated property cannot be smart-cast to non-null.
        val list = networks
        if (list == null) {
            item(content = WifiPickerScreenSingletons.progressItem)
        } else {
            // The filter affects display only: a chosen SSID hidden by the query stays in selected
            // and still reaches onDone.
            val shown = list.filter { matchesQuery(query, it) }
            // items over an empty list adds nothing, so only the empty-state text shows.
            if (shown.isEmpty()) item(content = WifiPickerScreenSingletons.noWifiText)
            // wifiNetworks removes duplicates, so each SSID is a unique key; a LazyColumn throws
            // on a repeated key.
            items(shown, key = { it }) { ssid ->
                PickerCheckRow(ssid, null, ssid in selected, onClick = { selected = selected.toggled(ssid) })
            }
        }
        item(content = WifiPickerScreenSingletons.spacer24)
    }
}

/** The SSIDs in range and the connected one, without the quotes Android puts around them. */
private fun wifiNetworks(context: Context): List<String> {
    // Without a WifiManager service the picker shows an empty list instead of failing.
    val wifi = context.getSystemService(WifiManager::class.java) ?: return emptyList()
    // Scan results come first, then the connected network; duplicates between them are removed
    // below.
    val ssids = buildList {
        // Without the permission the system throws or returns nothing; both leave the list short.
        runCatching { wifi.scanResults }.getOrNull()?.forEach { add(it.SSID.orEmpty()) }
        // connectionInfo is deprecated; the suppression covers only this call.
        @Suppress("DEPRECATION")
        runCatching { wifi.connectionInfo?.ssid }.getOrNull()?.let { add(it) }
    }
    // For example "\"Home\"" becomes "Home". Blank names and the "<unknown ssid>" placeholder are
    // dropped. The connected network also found in the scan ends up once. Plain String sorting
    // puts uppercase names before lowercase ones.
    return ssids.map { it.removeSurrounding("\"") }
        .filter { it.isNotBlank() && it != "<unknown ssid>" }
        .distinct()
        .sorted()
}

/**
 * Bonded Bluetooth devices, picked for a [ModeTrigger.Bluetooth] (with "any car audio" when
 * [showAnyCarAudio]) or for the driving mode's target devices.
 */
@Composable
fun BluetoothPickerScreen(
    initial: Set<String>,
    showAnyCarAudio: Boolean,
    onBack: () -> Unit,
    onDone: (addresses: Set<String>, anyCarAudio: Boolean) -> Unit,
) {
    val context = LocalContext.current
    // null means still loading, which shows the spinner row.
    var devices by remember { mutableStateOf<List<BluetoothDeviceEntry>?>(null) }
    var query by remember { mutableStateOf("") }
    // Starts from initial so existing devices show checked. An address in initial that is not
    // among the bonded devices stays selected and goes back through onDone, though no row shows
    // it.
    var selected by remember { mutableStateOf(initial) }
    // Always starts false; no earlier value is passed in.
    var anyCarAudio by remember { mutableStateOf(false) }
    // Device names need BLUETOOTH_CONNECT; the list reloads once it is answered.
    val answers = permissionAnswers(Manifest.permission.BLUETOOTH_CONNECT)
    // The same reload-on-answer pattern as the Wi-Fi screen, so names appear once
    // BLUETOOTH_CONNECT is granted.
    LaunchedEffect(answers) { devices = withContext(Dispatchers.IO) { bondedDevices(context) } }

    PickerPage(
        title = stringResource(if (showAnyCarAudio) R.string.trigger_bluetooth else R.string.driving_devices_title),
        onBack = onBack,
        onDone = { onDone(selected, anyCarAudio) },
        // A trigger needs something to match; the driving list may be emptied.
        doneEnabled = !showAnyCarAudio || anyCarAudio || selected.isNotEmpty(),
    ) {
        item(content = BluetoothPickerScreenSingletons.spacer12)
        item {
            PickerSearchBar(query, { query = it }, stringResource(R.string.automation_param_bluetooth_device),
                BluetoothPickerScreenSingletons.searchBarContent)
        }
        // When this row is hidden, anyCarAudio stays false, and that is the value onDone receives.
        if (showAnyCarAudio) {
            item {
                PickerCheckRow(stringResource(R.string.any_car_bluetooth), null, anyCarAudio,
                    onClick = { anyCarAudio = !anyCarAudio })
            }
        }
        val list = devices
        if (list == null) {
            item(content = BluetoothPickerScreenSingletons.progressItem)
        } else {
            // The query is matched against both name and address, so typing part of an address
            // finds a device.
            val shown = list.filter { matchesQuery(query, it.name, it.address) }
            if (shown.isEmpty()) item(content = BluetoothPickerScreenSingletons.noDevicesText)
            // Rows are keyed by address, because two devices can share a name.
            items(shown, key = { it.address }) { device ->
                PickerCheckRow(device.name, device.address, device.address in selected,
                    onClick = { selected = selected.toggled(device.address) })
            }
        }
        item(content = BluetoothPickerScreenSingletons.spacer24)
    }
}

/** Bonded devices by name; none without an adapter or without the connect permission. */
internal fun bondedDevices(context: Context): List<BluetoothDeviceEntry> = try {
    // A missing manager, adapter or device set each gives an empty list. Nameless devices use
    // their address as the name. Sorting by the lowercased name keeps "car" and "Car" together.
    context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices.orEmpty()
        .map { BluetoothDeviceEntry(it.name ?: it.address, it.address) }
        .sortedBy { it.name.lowercase() }
} catch (_: SecurityException) {
    emptyList()
}

/**
 * A place entered as latitude, longitude and radius, entered or left, for a
 * [ModeTrigger.Location]. [onOpenDiagnostic] checks whether the system can watch such places.
 */
@Composable
fun LocationPickerScreen(
    onBack: () -> Unit,
    onOpenDiagnostic: () -> Unit,
    onDone: (ModeTrigger.Location) -> Unit,
) {
    var latitude by remember { mutableStateOf("") }
    var longitude by remember { mutableStateOf("") }
    // The radius starts as the text "200" and is read as meters.
    var radius by remember { mutableStateOf("200") }
    var transition by remember { mutableStateOf(LocationTransition.ARRIVE) }
    // Parsed again on each recomposition; text that cannot be parsed or is out of range gives
    // null. For example " 45.5 " gives 45.5, while "91" gives null.
    val lat = latitude.trim().toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
    val lon = longitude.trim().toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
    // Only a positive radius counts: "0", "-5" and "NaN" all give null, since NaN > 0f is false.
    val meters = radius.trim().toFloatOrNull()?.takeIf { it > 0f }

    PickerPage(
        title = stringResource(R.string.trigger_location),
        onBack = onBack,
        onDone = {
            if (lat != null && lon != null && meters != null) {
                // Each confirm makes a new random UUID as the trigger id, so confirming twice
                // yields two distinct triggers.
                onDone(ModeTrigger.Location(UUID.randomUUID().toString(), LocationTarget(lat, lon, meters), transition))
            }
        },
        doneEnabled = lat != null && lon != null && meters != null,
    ) {
        item { LabeledField(stringResource(R.string.automation_param_latitude), latitude) { latitude = it } }
        item { LabeledField(stringResource(R.string.automation_param_longitude), longitude) { longitude = it } }
        item { LabeledField(stringResource(R.string.automation_param_radius), radius) { radius = it } }
        item { SmallTitle(text = stringResource(R.string.location_trigger)) }
        // One row per LocationTransition entry, used like radio buttons. ARRIVE gets the arrive
        // label and every other entry gets the leave label.
        items(LocationTransition.entries) { value ->
            val label = if (value == LocationTransition.ARRIVE) R.string.location_transition_arrive else R.string.location_transition_leave
            PickerCheckRow(stringResource(label), null, transition == value, onClick = { transition = value })
        }
        item {
            // The diagnostic entry sits last, after the transition rows.
            Card(modifier = Modifier.fillMaxWidth().padding(12.dp), insideMargin = PaddingValues(0.dp)) {
                SuperArrow(
                    title = stringResource(R.string.polaris_probe_title),
                    summary = stringResource(R.string.polaris_probe_desc),
                    onClick = onOpenDiagnostic,
                )
            }
        }
    }
}

/**
 * A broadcast action that turns the mode on, one that turns it off, and the package they must
 * come from (optional), for a [ModeTrigger.Intent]. Imported intents are listed below; a long
 * press on one asks whether to delete it.
 */
@Composable
fun IntentTriggerPickerScreen(onBack: () -> Unit, onDone: (ModeTrigger.Intent) -> Unit) {
    val context = LocalContext.current
    var activateAction by remember { mutableStateOf("") }
    var deactivateAction by remember { mutableStateOf("") }
    var packageName by remember { mutableStateOf("") }
    // Loaded once on first composition, since remember has no key, and loaded again only after a
    // confirmed delete below.
    var imported by remember { mutableStateOf(ImportedIntentStore.loadAll(context)) }
    // Both of these are passed as MutableState objects to importedIntentItems. This screen only
    // reads them for the dialog and clears the pending pair after a delete.
    val pendingDeleteIntent = remember { mutableStateOf<Pair<IntentConfig, IntentAction>?>(null) }
    val showIntentDeleteConfirm = remember { mutableStateOf(false) }
    // A blank package means no restriction. Otherwise the trimmed text must pass
    // isValidIntentPackageName, or Done stays disabled.
    val packageOk = packageName.isBlank() || packageName.trim().isValidIntentPackageName()
    // Read once here and reused in both action field titles.
    val actionLabel = stringResource(R.string.automation_param_broadcast_action)

    // Every field is trimmed, and an empty result becomes null, so "  " stores no action. Done
    // needs a valid package and at least one non-blank action.
    PickerPage(
        title = stringResource(R.string.trigger_intent),
        onBack = onBack,
        onDone = {
            onDone(
                ModeTrigger.Intent(
                    activateAction = activateAction.trim().ifEmpty { null },
                    deactivateAction = deactivateAction.trim().ifEmpty { null },
                    packageName = packageName.trim().ifEmpty { null },
                ),
            )
        },
        doneEnabled = packageOk && (activateAction.isNotBlank() || deactivateAction.isNotBlank()),
    ) {
        item(content = intentCardItem)
        // The same action label is suffixed with the mode-on or mode-off text to tell the two
        // fields apart.
        item { LabeledField("$actionLabel · ${stringResource(R.string.mode_on)}", activateAction) { activateAction = it } }
        item { LabeledField("$actionLabel · ${stringResource(R.string.mode_off)}", deactivateAction) { deactivateAction = it } }
        item { LabeledField(stringResource(R.string.intent_package), packageName) { packageName = it } }
        // The header is added only when something was imported; each config then adds its app name
        // followed by its intents.
        if (imported.isNotEmpty()) {
            item(content = importedIntentsTitleItem)
            imported.forEach { config ->
                item { SmallTitle(text = config.appName) }
                importedIntentItems(config.intents, config, pendingDeleteIntent, showIntentDeleteConfirm)
            }
        }
    }

    // Only hides the dialog; a cancelled pending pair stays until a delete clears it.
    val closeConfirm = { showIntentDeleteConfirm.value = false }
    // Composed beside PickerPage, not in its list, and shown while showIntentDeleteConfirm is
    // true.
    GlassDialog(
        onDismissRequest = closeConfirm,
        show = showIntentDeleteConfirm.value,
        title = stringResource(R.string.delete),
    ) {
        // Shows the pending action's name, or empty text when nothing is pending.
        Text(text = pendingDeleteIntent.value?.second?.name.orEmpty(), modifier = Modifier.padding(bottom = 16.dp))
        Row {
            TextButton(text = stringResource(R.string.cancel), onClick = closeConfirm, modifier = Modifier.weight(1f))
            // In order: remove from the store, clear the pending pair, reload so the removed entry
            // leaves the list, then hide the dialog.
            TextButton(
                text = stringResource(R.string.delete),
                onClick = {
                    pendingDeleteIntent.value?.let { (config, action) -> ImportedIntentStore.remove(context, config, action) }
                    pendingDeleteIntent.value = null
                    imported = ImportedIntentStore.loadAll(context)
                    closeConfirm()
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
