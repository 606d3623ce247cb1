/*
 * Runs the app's navigation inside one composable. It keeps the current Screen, the mode list, the
 * mode being edited, the edit-dialog flags and the compound-trigger draft in remembered state, and
 * switches on the screen to show one page at a time. The mode list is loaded from ModeStore, then
 * reloaded when the shared config setting changes, when the activity resumes, and after each write
 * here. saveEditedMode and deleteMode write the whole list to ModeStore first and change UI state
 * only if that write succeeds. Pickers below ModeDetail read editingMode, then save the edited
 * mode or pass a trigger to onTriggerPicked before returning to ModeDetail.
 */
package com.allevo.hypermodes.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.allevo.hypermodes.R
import com.allevo.hypermodes.automation.AutomationStore
import com.allevo.hypermodes.automation.SavedAutomation
import com.allevo.hypermodes.bridge.ModeControlBridge
import com.allevo.hypermodes.data.DefaultModes
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeConfigSettings
import com.allevo.hypermodes.data.ModeStore
import com.allevo.hypermodes.data.ModeTrigger
import com.allevo.hypermodes.data.WallpaperEditRecovery
import com.allevo.hypermodes.data.WallpaperSnapshotBridge
import kotlinx.coroutines.launch

/** The app's destinations. Screens below ModeDetail work on HyperModesApp's editingMode. */
sealed interface Screen {
    /**
     * The start destination, where the pager holds the modes and automations tabs.
     */
    data object MainTabs : Screen
    /**
     * Needs editingMode to be set; if it is null, this screen and every screen that edits the mode
     * compose nothing.
     */
    data object ModeDetail : Screen
    data object DisplayOptions : Screen
    data object Repeat : Screen
    /** [target] is "trigger" (an app trigger), "allowed" or "paused" (the mode's app lists). */
    data class AppPicker(val target: String) : Screen
    data object WifiPicker : Screen
    /** [forDriving] picks the driving mode's target devices instead of a trigger. */
    data class BluetoothPicker(val forDriving: Boolean) : Screen
    data object LocationPicker : Screen
    data object IntentTriggerPicker : Screen
    data object DeviceControl : Screen
    data object DrivingDetect : Screen
    data object PolarisDiagnostic : Screen
    /**
     * Carries the automation as it was when opened; saves from the editor go through
     * AutomationStore.update by its id.
     */
    data class AutomationEditor(val automation: SavedAutomation) : Screen
}

/**
 * All state lives in remember, not rememberSaveable, so it lasts through recomposition but resets
 * to MainTabs after a configuration change or process restart.
 */
@Composable
fun HyperModesApp() {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // An edit left open by a process that died is rolled back once at start.
    LaunchedEffect(Unit) {
        WallpaperEditRecovery.get(appContext).recover({ id, done -> WallpaperSnapshotBridge.restoreEdit(appContext, id, done) }) {}
    }
    // ModeStore.load receives DefaultModes.get as a lambda. The result is sorted before it reaches
    // the UI, and each reload below sorts it the same way.
    val sharedModes = remember { mutableStateOf(sortModes(ModeStore.load(appContext) { DefaultModes.get() })) }
    val editingMode = remember { mutableStateOf<Mode?>(null) }
    val currentScreen = remember { mutableStateOf<Screen>(Screen.MainTabs) }
    // Page 0 is the modes list, page 1 the automations.
    val mainTabsPagerState = rememberPagerState(pageCount = { 2 })
    // These three values drive EditModeDialog, which both MainTabs and ModeDetail show. Create and
    // rename differ only in isCreatingNewMode and in the mode put in modeToEdit.
    var showEditDialog by remember { mutableStateOf(false) }
    var modeToEdit by remember { mutableStateOf<Mode?>(null) }
    var isCreatingNewMode by remember { mutableStateOf(false) }
    // Hoisted here so an open compound trigger survives a trip to a picker screen.
    var compoundTriggerDraft by remember { mutableStateOf<CompoundTriggerDraft?>(null) }
    var showCompoundTriggerDialog by remember { mutableStateOf(false) }
    // Passed to MainTabsScreen as automationRefreshTrigger; each increment asks the automations
    // list to reload.
    var automationRefreshTrigger by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Any write to the shared config (this app, the AI key, a trigger) reloads the list.
    DisposableEffect(appContext) {
        // Only changes to the single Settings.Global key named by ModeConfigSettings.KEY are
        // observed; false means URIs under it are not.
        val observer = ModeStoreObserver(appContext, sharedModes, editingMode, Handler(Looper.getMainLooper()))
        appContext.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(ModeConfigSettings.KEY), false, observer,
        )
        // This object is the DisposableEffectResult of the effect, run when appContext changes or
        // the app leaves composition.
        ContentObserverDisposable(appContext.contentResolver, observer)
    }
    // The clock app answers schedule queries and commands with this broadcast.
    DisposableEffect(appContext) {
        val receiver = DeskClockResultReceiver()
        // RECEIVER_EXPORTED is required because the result broadcast comes from another app, the
        // clock app, rather than from this one.
        ContextCompat.registerReceiver(
            appContext, receiver, IntentFilter("io.github.example.hypermodes.RESULT"), ContextCompat.RECEIVER_EXPORTED,
        )
        ReceiverDisposable(appContext, receiver)
    }
    // Coming back from another app or the system settings reloads the modes, so the list and its
    // exact-alarm banner show the present state.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The same load-and-sort as at start, run on every ON_RESUME.
                sharedModes.value = sortModes(ModeStore.load(appContext) { DefaultModes.get() })
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    val openRename: (Mode) -> Unit = { mode ->
        modeToEdit = mode
        isCreatingNewMode = false
        showEditDialog = true
    }
    val backToDetail: () -> Unit = { currentScreen.value = Screen.ModeDetail }
    // Leaving an automation screen lands on the automations tab, which reloads its list.
    val backToAutomations: () -> Unit = {
        automationRefreshTrigger++
        scope.launch { MainTabsScroll(mainTabsPagerState, currentScreen).invokeSuspend() }
    }
    // A trigger coming back from a picker joins the open compound draft; otherwise it is saved
    // with the mode on its own (the rule of addTrigger).
    val onTriggerPicked: (ModeTrigger) -> Unit = { trigger ->
        val draft = compoundTriggerDraft
        val mode = editingMode.value
        if (draft != null) {
            // With an open draft, the trigger is appended and the compound dialog is shown again;
            // the mode is not saved yet.
            compoundTriggerDraft = draft.adding(listOf(trigger))
            showCompoundTriggerDialog = true
        } else if (mode != null) {
            // The mode is saved only when withStandaloneTriggers returns a different instance;
            // getting the same object back skips the store write.
            val updated = mode.withStandaloneTriggers(listOf(trigger))
            if (updated !== mode) saveEditedMode(sharedModes, context, editingMode, updated)
        }
        backToDetail()
    }

    // Read once per composition; each branch below that needs the mode shows nothing while it is
    // null.
    val editing = editingMode.value
    when (val screen = currentScreen.value) {
        // Back finishes the activity only when the context is an Activity. A custom mode gets the
        // id "custom_" plus the current epoch milliseconds. onCreateAutomation returns true only
        // when AutomationStore.create returned an automation, and in that case it has already
        // opened the editor for it.
        Screen.MainTabs -> MainTabsScreen(
            modes = sharedModes.value,
            pagerState = mainTabsPagerState,
            onBack = { (context as? Activity)?.finish() },
            onModeClick = { mode ->
                editingMode.value = mode
                compoundTriggerDraft = null
                showCompoundTriggerDialog = false
                currentScreen.value = Screen.ModeDetail
            },
            onCreateCustom = {
                // EditModeDialog shows this name as the placeholder and keeps it when the field
                // is left empty.
                modeToEdit = Mode(id = "custom_${System.currentTimeMillis()}", name = context.getString(R.string.custom))
                isCreatingNewMode = true
                showEditDialog = true
            },
            onRestoreBuiltIn = { mode -> saveEditedMode(sharedModes, context, editingMode, mode) },
            showEditDialog = showEditDialog,
            modeToEdit = modeToEdit,
            isCreatingNewMode = isCreatingNewMode,
            onDismissEdit = { showEditDialog = false },
            onDoneEdit = SaveEditedModeFromModesList(sharedModes, context, editingMode),
            automationRefreshTrigger = automationRefreshTrigger,
            onCreateAutomation = { name, icon ->
                AutomationStore.create(context, name, icon)?.also { currentScreen.value = Screen.AutomationEditor(it) } != null
            },
            onEditAutomation = { currentScreen.value = Screen.AutomationEditor(it) },
            onDelete = { mode -> deleteMode(sharedModes, context, mode) },
        )
        Screen.ModeDetail -> if (editing != null) {
            // Leaving the detail page drops any compound draft and its dialog flag, so the next
            // mode opened starts clean. A delete leaves the page only when deleteMode reports a
            // successful write. The wallpaper callback ignores both of its arguments and the
            // result of openWallpaperEditor.
            ModeDetailScreen(
                mode = editing,
                onBack = {
                    compoundTriggerDraft = null
                    showCompoundTriggerDialog = false
                    currentScreen.value = Screen.MainTabs
                },
                onOpenDisplayOptions = { currentScreen.value = Screen.DisplayOptions },
                onOpenRepeat = { currentScreen.value = Screen.Repeat },
                onOpenApps = { currentScreen.value = Screen.AppPicker("allowed") },
                onOpenPausedApps = { currentScreen.value = Screen.AppPicker("paused") },
                onOpenAppTriggerPicker = { currentScreen.value = Screen.AppPicker("trigger") },
                onOpenWifiTriggerPicker = { currentScreen.value = Screen.WifiPicker },
                onOpenBluetoothTriggerPicker = { currentScreen.value = Screen.BluetoothPicker(forDriving = false) },
                onOpenLocationTriggerPicker = { currentScreen.value = Screen.LocationPicker },
                onOpenIntentTriggerPicker = { currentScreen.value = Screen.IntentTriggerPicker },
                onOpenDrivingBluetoothPicker = { currentScreen.value = Screen.BluetoothPicker(forDriving = true) },
                onOpenDeviceControl = { currentScreen.value = Screen.DeviceControl },
                onOpenDrivingDetect = { currentScreen.value = Screen.DrivingDetect },
                onOpenWallpaper = { _, _ -> openWallpaperEditor(context) },
                onRename = openRename,
                onDelete = { mode -> if (deleteMode(sharedModes, context, mode)) currentScreen.value = Screen.MainTabs },
                onSave = SaveEditedModeFromDetail(sharedModes, context, editingMode),
                showEditDialog = showEditDialog,
                modeToEdit = modeToEdit,
                isCreatingNewMode = isCreatingNewMode,
                onDismissEdit = { showEditDialog = false },
                compoundTriggerDraft = compoundTriggerDraft,
                onCompoundTriggerDraftChange = { compoundTriggerDraft = it },
                showCompoundTriggerDialog = showCompoundTriggerDialog,
                onShowCompoundTriggerDialogChange = { showCompoundTriggerDialog = it },
                onDoneEdit = SaveEditedModeFromDetailEdit(sharedModes, context, editingMode),
            )
        }
        Screen.DrivingDetect -> if (editing != null) {
            // DrivingDetect, DeviceControl, Repeat and DisplayOptions all follow one pattern: the
            // screen gets the open mode, a way back to detail, and a saver that writes the whole
            // edited mode through saveEditedMode.
            DrivingDetectScreen(editing, backToDetail, SaveEditedModeFromOptions(sharedModes, context, editingMode))
        }
        Screen.DeviceControl -> if (editing != null) {
            DeviceControlScreen(editing, backToDetail, SaveEditedModeFromOptions(sharedModes, context, editingMode))
        }
        // Only the location picker opens the geofencing check.
        Screen.PolarisDiagnostic -> PolarisDiagnosticScreen(onBack = { currentScreen.value = Screen.LocationPicker })
        is Screen.AutomationEditor -> AutomationEditorScreen(screen.automation, backToAutomations) { blocks ->
            AutomationStore.update(context, screen.automation.id) { it.copy(blocks = blocks) }
        }
        Screen.Repeat -> if (editing != null) {
            RepeatScreen(editing, backToDetail, SaveEditedModeFromOptions(sharedModes, context, editingMode))
        }
        Screen.DisplayOptions -> if (editing != null) {
            DisplayOptionsScreen(editing, backToDetail, SaveEditedModeFromOptions(sharedModes, context, editingMode))
        }
        // "allowed" and "paused" edit the mode's lists; "trigger" yields an app trigger.
        is Screen.AppPicker -> if (editing != null) {
            // The target chooses the title and the starting selection; "trigger" always starts
            // empty. On done, "allowed" and "paused" replace their list with the picked set
            // converted to a list. "trigger" ignores an empty pick and otherwise wraps the set in
            // ModeTrigger.App.
            val settings = editing.settings
            AppPickerScreen(
                title = stringResource(when (screen.target) { "allowed" -> R.string.apps; "paused" -> R.string.paused_apps; else -> R.string.trigger_app }),
                initial = when (screen.target) { "allowed" -> settings.allowedApps.toSet(); "paused" -> settings.pausedApps.toSet(); else -> emptySet() },
                single = false,
                onBack = backToDetail,
            ) { picked ->
                when (screen.target) {
                    "allowed" -> saveEditedMode(sharedModes, context, editingMode, editing.copy(settings = settings.copy(allowedApps = picked.toList())))
                    "paused" -> saveEditedMode(sharedModes, context, editingMode, editing.copy(settings = settings.copy(pausedApps = picked.toList())))
                    else -> if (picked.isNotEmpty()) onTriggerPicked(ModeTrigger.App(picked))
                }
                // Returns to detail in every branch; the trigger branch has already done so inside
                // onTriggerPicked.
                backToDetail()
            }
        }
        // Whatever SSID set comes back is wrapped in ModeTrigger.Wifi and sent to onTriggerPicked,
        // which decides between the draft and a direct save.
        Screen.WifiPicker -> WifiPickerScreen(backToDetail) { ssids -> onTriggerPicked(ModeTrigger.Wifi(ssids)) }
        is Screen.BluetoothPicker -> if (editing != null) {
            // In driving mode the picker starts from the saved target devices, hides the
            // any-car-audio option, and stores the returned addresses on the mode, ignoring
            // anyCarAudio. Otherwise it starts empty and both values become a Bluetooth trigger.
            BluetoothPickerScreen(
                initial = if (screen.forDriving) editing.settings.drivingTargetDevices else emptySet(),
                showAnyCarAudio = !screen.forDriving,
                onBack = backToDetail,
            ) { addresses, anyCarAudio ->
                if (screen.forDriving) {
                    saveEditedMode(sharedModes, context, editingMode, editing.copy(settings = editing.settings.copy(drivingTargetDevices = addresses)))
                    backToDetail()
                } else {
                    onTriggerPicked(ModeTrigger.Bluetooth(addresses, anyCarAudio))
                }
            }
        }
        // The diagnostic screen opened from here returns to this picker, not to detail.
        Screen.LocationPicker -> LocationPickerScreen(
            onBack = backToDetail,
            onOpenDiagnostic = { currentScreen.value = Screen.PolarisDiagnostic },
            onDone = onTriggerPicked,
        )
        Screen.IntentTriggerPicker -> IntentTriggerPickerScreen(backToDetail, onTriggerPicked)
    }
}

/**
 * Puts [newMode] in place of the mode with its id, or adds it, and stores the list. The list
 * state and the open mode follow only when the store took it.
 */
fun saveEditedMode(
    modes: MutableState<List<Mode>>,
    context: Context,
    editingMode: MutableState<Mode?>,
    newMode: Mode,
): Boolean {
    // A matching id replaces the mode in place and a new id is appended. For example, with [a, b],
    // saving b' gives [a, b'] and saving c gives [a, b, c].
    val current = modes.value
    val list = if (current.any { it.id == newMode.id }) {
        current.map { if (it.id == newMode.id) newMode else it }
    } else {
        current + newMode
    }
    // Nothing in memory changes if the store rejects the list. The sorted order goes only to the
    // state; the list is stored in the order built above.
    if (!ModeStore.save(context, list)) return false
    modes.value = sortModes(list)
    // The open mode is replaced only when it is the one just saved, so screens editing another
    // mode keep their copy.
    if (editingMode.value?.id == newMode.id) editingMode.value = newMode
    return true
}

/** Removes [mode] for good; the active mode is turned off first so the system leaves it. */
private fun deleteMode(modes: MutableState<List<Mode>>, context: Context, mode: Mode): Boolean {
    // Deactivation runs before the filtered list is written.
    if (mode.enabled) ModeControlBridge.deactivateMode(context, mode.id)
    val list = modes.value.filterNot { it.id == mode.id }
    if (!ModeStore.save(context, list)) return false
    modes.value = sortModes(list)
    return true
}

/** Opens the system's wallpaper editor; true only when an activity was started. */
private fun openWallpaperEditor(context: Context): Boolean = try {
    // ACTION_SET_WALLPAPER opens whichever wallpaper picker the system has; when none handles it,
    // the exception is caught and false is returned.
    context.startActivity(Intent(Intent.ACTION_SET_WALLPAPER))
    true
} catch (_: ActivityNotFoundException) {
    false
}
