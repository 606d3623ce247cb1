package com.allevo.hypermodes.ui

import android.bluetooth.BluetoothManager
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.WallpaperEditRecovery
import com.allevo.hypermodes.data.WallpaperSet
import com.allevo.hypermodes.data.WallpaperSnapshotBridge
import com.allevo.hypermodes.ui.components.GlassPageScaffold
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.glass.rememberGlassPopupAnchor
import java.util.LinkedHashMap

@Composable
fun ModeDetailScreen(
    mode: Mode,
    onBack: () -> Unit,
    onOpenDisplayOptions: (Mode) -> Unit,
    onOpenRepeat: (Mode) -> Unit,
    onOpenApps: (Mode) -> Unit,
    onOpenPausedApps: (Mode) -> Unit,
    onOpenAppTriggerPicker: (Mode) -> Unit,
    onOpenWifiTriggerPicker: (Mode) -> Unit,
    onOpenBluetoothTriggerPicker: (Mode) -> Unit,
    onOpenLocationTriggerPicker: (Mode) -> Unit,
    onOpenIntentTriggerPicker: (Mode) -> Unit,
    onOpenDrivingBluetoothPicker: (Mode) -> Unit,
    onOpenDeviceControl: (Mode) -> Unit,
    onOpenDrivingDetect: (Mode) -> Unit,
    onOpenWallpaper: (Mode, String) -> Boolean,
    onRename: (Mode) -> Unit,
    onDelete: (Mode) -> Unit,
    onSave: (Mode) -> Boolean,
    showEditDialog: Boolean,
    modeToEdit: Mode?,
    isCreatingNewMode: Boolean,
    onDismissEdit: () -> Unit,
    compoundTriggerDraft: CompoundTriggerDraft?,
    onCompoundTriggerDraftChange: (CompoundTriggerDraft) -> Unit,
    showCompoundTriggerDialog: Boolean,
    onShowCompoundTriggerDialogChange: (Boolean) -> Unit,
    onDoneEdit: (Mode) -> Boolean,
) {
    BackHandler(onBack = onBack)

    // 详情页内正在编辑的 mode,随 mode.id 重置。
    var editedMode by remember(mode.id) { mutableStateOf(mode) }
    val context = LocalContext.current
    // Keyed on the whole mode, so any new mode value from the caller replaces local edits. For
    // bedtime, a non-null desk clock schedule overrides the stored one.
    LaunchedEffect(mode) {
        // 就寝模式以桌面时钟当前的日程为准
        val desktopSchedule = if (mode.id == "bedtime") DeskClockState.schedule else null
        editedMode = if (desktopSchedule != null) {
            mode.copy(settings = mode.settings.copy(schedule = desktopSchedule))
        } else {
            mode
        }
    }
    // 已配对蓝牙设备名解析(地址 -> 名称),仅 drivingTargetDevices 变化时重算。
    val drivingBtNames = remember(editedMode.settings.drivingTargetDevices) {
        val names = LinkedHashMap<String, String>()
        // If the exception fires partway through the loop, names already added stay in the map.
        // Without an adapter or permission the map is empty.
        try {
            // 系统 name 的 getter 抛 unchecked SecurityException(无 BLUETOOTH_CONNECT)。
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            adapter?.bondedDevices?.forEach { device ->
                device.name?.let { names[device.address] = it }
            }
        } catch (_: SecurityException) {
        }
        names
    }

    // These flags are not keyed on mode.id, so unlike the states below they persist across a mode
    // switch.
    var showManualDisplayPicker by remember { mutableStateOf(false) }
    // more 菜单的展开状态
    var showMoreMenu by remember { mutableStateOf(false) }
    val moreMenuAnchor = rememberGlassPopupAnchor()
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showDisplayInfo by remember { mutableStateOf(false) }

    val recovery = remember(context) { WallpaperEditRecovery.get(context) }
    // 这些 snapshot 状态在 mode.id 变化时一同重置,避免上一个模式残留的对话框/状态串到新模式。
    val systemLockWallpaper = remember(mode.id) { mutableStateOf<WallpaperSet?>(null) }
    val returnedWallpaperStart = remember(mode.id) { mutableStateOf<WallpaperEditRecovery?>(null) }
    val requestedWallpaperOwner = remember(mode.id) { mutableStateOf<String?>(null) }
    val sessionSavedWallpaper = remember(mode.id) { mutableStateOf(false) }
    val screenCounter = remember(mode.id) { mutableIntStateOf(0) }
    val editDialogVisible = remember(mode.id) { mutableStateOf(false) }
    val compactHeaderVisible = remember(mode.id) { mutableStateOf(true) }

    // Seeds the current system wallpaper once per mode; ON_RESUME refreshes it after a wallpaper
    // edit.
    LaunchedEffect(mode.id) {
        systemLockWallpaper.value = WallpaperSnapshotBridge.readCachedCurrent(context)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Rekeyed on mode.id so the observer's closure captures the state holders created for the
    // current mode. Removing it on dispose prevents stacked observers.
    DisposableEffect(lifecycleOwner, mode.id) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // The edit dialog is hidden whenever the screen stops, so it is not showing on
                // return.
                Lifecycle.Event.ON_STOP -> editDialogVisible.value = false
                Lifecycle.Event.ON_RESUME -> {
                    compactHeaderVisible.value = true
                    // 从壁纸编辑返回后刷新当前系统壁纸
                    if (requestedWallpaperOwner.value != null) {
                        requestedWallpaperOwner.value = null
                        systemLockWallpaper.value = WallpaperSnapshotBridge.readCachedCurrent(context)
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val showAppsSettings = remember(mode.id) { mutableStateOf(false) }
    val showChargingSettings = remember(mode.id) { mutableStateOf(false) }
    val showManualDisplaySettings = remember(mode.id) { mutableStateOf(false) }
    val showWifiSettings = remember(mode.id) { mutableStateOf(false) }
    val showBluetoothSettings = remember(mode.id) { mutableStateOf(false) }
    val showLocationSettings = remember(mode.id) { mutableStateOf(false) }
    val intentSettingsTarget = remember(mode.id) { mutableStateOf<String?>(null) }
    val showDisplaySettings = remember(mode.id) { mutableStateOf(false) }

    if (mode.id == "bedtime") {
        // Runs once each time the bedtime branch enters composition; the reply arrives through
        // DeskClockState.schedule and is applied by the effect below.
        LaunchedEffect(Unit) {
            DeskClockState.sendCommand(context, "io.github.sampledev.hypermodes.QUERY_SCHEDULE")
        }
        val latestSchedule = DeskClockState.schedule
        // Unlike the reset above, this merges only the schedule into editedMode, so the user's
        // other unsaved edits survive a late desk clock reply. A null schedule leaves editedMode
        // untouched.
        LaunchedEffect(latestSchedule) {
            if (latestSchedule != null) {
                editedMode = editedMode.copy(
                    settings = editedMode.settings.copy(schedule = latestSchedule),
                )
            }
        }
    }

    val displayModeName = localizedModeName(editedMode)
    val scrollBehavior = MiuixScrollBehavior()

    GlassPageScaffold(
        topBar = {
            topBarContent(displayModeName, scrollBehavior, onBack, moreMenuAnchor, showMoreMenu)
        },
        bottomBar = {
            bottomBarContent(moreMenuAnchor, showMoreMenu, onRename, editedMode, showDisplayInfo)
        },
    ) { innerPadding ->
        pageContent(scrollBehavior, editedMode, context, onSave, onOpenRepeat, onOpenDrivingDetect,
            drivingBtNames, onOpenDrivingBluetoothPicker, onCompoundTriggerDraftChange, onShowCompoundTriggerDialogChange,
            showDisplaySettings, systemLockWallpaper, screenCounter, editDialogVisible,
            sessionSavedWallpaper, recovery, compactHeaderVisible, requestedWallpaperOwner, returnedWallpaperStart, onOpenWallpaper,
            onOpenApps, onOpenPausedApps, onOpenDisplayOptions, onOpenDeviceControl, showAppsSettings,
            compoundTriggerDraft, showChargingSettings, onOpenAppTriggerPicker, onOpenWifiTriggerPicker,
            onOpenBluetoothTriggerPicker, onOpenLocationTriggerPicker, onOpenIntentTriggerPicker, showWifiSettings,
            showLocationSettings, showBluetoothSettings, showCompoundTriggerDialog, intentSettingsTarget,
            showManualDisplaySettings, modeToEdit, showDeleteDialog, showManualDisplayPicker, showDisplayInfo, displayModeName, onDelete,
            showEditDialog, isCreatingNewMode, onDismissEdit, onDoneEdit, innerPadding)
    }
}
