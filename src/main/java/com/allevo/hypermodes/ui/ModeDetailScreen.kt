/*
 * Builds the mode detail page in Compose, together with the wallpaper edit logic behind it. The
 * first ModeDetailScreen keeps an edited copy of the mode and a set of dialog and wallpaper
 * states, then hands them to pageContent, which wires them into ModeDetailContent. Setting changes
 * mostly go through saveModeChange, so local state moves only after the caller's save succeeds.
 * Wallpaper edits run as a transaction held by WallpaperEditRecovery: startWallpaperEdit captures
 * a snapshot, seeds and launches an external editor, and on resume the lifecycle handler compares
 * the result with the seeded set, then keeps or rolls back the system wallpaper. A second
 * ModeDetailScreen overload edits triggers on a local copy through the CompoundTrigger view of the
 * mode's trigger groups.
 */
package com.allevo.hypermodes.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.allevo.hypermodes.data.WallpaperItem
import com.allevo.hypermodes.data.WallpaperSet
import com.allevo.hypermodes.ui.components.OfficialTemplatePreview
import java.io.File
import java.util.Arrays
import kotlin.io.readBytes
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject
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
import com.allevo.hypermodes.data.WallpaperSnapshotBridge
import com.allevo.hypermodes.ui.components.GlassPageScaffold
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.glass.rememberGlassPopupAnchor
import java.util.LinkedHashMap
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.ModeStore
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.res.stringResource
import com.allevo.hypermodes.data.ModeTrigger
import com.allevo.hypermodes.ui.components.GlassBackButton
import com.allevo.hypermodes.ui.components.GlassOverflowButton
import com.allevo.hypermodes.ui.components.GlassOverflowMenu
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.glass.GlassPopupAnchor
import top.yukonga.miuix.kmp.glass.GlassPopupItem
import top.yukonga.miuix.kmp.glass.GlassTopAppBar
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.data.ModeSchedule
import com.allevo.hypermodes.data.ModeTriggerGroup
import com.allevo.hypermodes.ui.components.BatteryTriggerPickerDialog
import com.allevo.hypermodes.ui.components.CompoundTriggerEditDialog
import com.allevo.hypermodes.ui.components.GlassActionButton
import com.allevo.hypermodes.ui.components.HolidayTriggerPickerDialog
import com.allevo.hypermodes.ui.components.ModeIcon
import com.allevo.hypermodes.ui.components.NfcTriggerPickerDialog
import com.allevo.hypermodes.ui.components.TimePickerDialog
import com.allevo.hypermodes.ui.components.TriggerGroupCard
import com.allevo.hypermodes.ui.components.TriggerSelectionDialog
import com.allevo.hypermodes.ui.components.TriggerTypeSelectionDialog
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.extra.SuperArrow
import top.yukonga.miuix.kmp.extra.SuperSwitch
import top.yukonga.miuix.kmp.glass.GlassDialog
import top.yukonga.miuix.kmp.squircle.squircleBackground
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import com.allevo.hypermodes.bridge.ModeControlBridge
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.symbol.ChevronForward
import top.yukonga.miuix.kmp.symbol.toImageVector
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.allevo.hypermodes.ui.components.WallpaperOverviewCard
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card as Material3Card
import androidx.compose.material3.Icon as Material3Icon
import androidx.compose.material3.Scaffold
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import kotlin.Pair
import top.yukonga.miuix.kmp.basic.TextButton
import android.app.WallpaperManager

// Top-level helpers that decide whether two wallpaper or lock screen states
// differ: lock screen JSON and clock fields, doodle, smart frame and wallpaper
// info sub-fields, snapshot merging, and pixel-level comparison of image files.

/** Doodle sub-fields compared between two lock screen styles. */
private val DOODLE_FIELDS =
    listOf(
        "solidColor",
        "ribbonColor1",
        "ribbonColor2",
        "isAutoSolidColor",
    )

/** Smart frame sub-fields compared between two lock screen styles. */
private val SMART_FRAME_FIELDS =
    listOf(
        "solidColor",
        "isAutoSolidColor",
        "shape",
    )

/** Wallpaper info sub-fields compared between two lock screen styles. */
private val WALLPAPER_INFO_FIELDS =
    listOf(
        "supportSubject",
        "magicType",
        "largeScreenHierarchyEnable",
    )

/**
 * True when the lock item's style, effect type or image differs; false when this set has no lock item.
 */
private fun WallpaperSet.lockItemChanged(after: WallpaperSet?): Boolean {
    // The receiver is the baseline set the editor was seeded with. If the baseline has no lock
    // item there is nothing to compare, so no change is reported. A baseline lock with no captured
    // lock counts as a change.
    val b = lock ?: return false
    val a = after?.lock ?: return true
    // Style JSON is compared by its parsed lock screen fields, not as text, so differences outside
    // the compared fields, such as clock ids, do not count as a change.
    if (!sameLockscreenJson(b.lockStyleJson, a.lockStyleJson)) return true
    // A null effect type compares as 0, so null against 0 is not a change, while 0 against 1 is.
    if ((b.effectType ?: 0) != (a.effectType ?: 0)) return true
    // Only the main image path is compared here. The system image and subject mask paths are not
    // looked at when deciding whether the lock item changed.
    return !sameImageFile(b.imagePath, a.imagePath)
}

/**
 * Returns true when two lock screen style strings describe the same style. Two nulls match, a
 * single null never does, and identical text matches without parsing. Otherwise both strings are
 * parsed through OfficialTemplatePreview and compared first on clock bean fields, then on the
 * doodle, smart frame and wallpaper info sub-fields. The first difference ends the check with
 * false.
 */
fun sameLockscreenJson(before: String?, after: String?): Boolean {
    if (before == null || after == null) return before == after
    if (before == after) return true
    // Any exception while parsing falls through to getOrElse, which compares the raw strings.
    // Identical strings have already returned true, so a parse failure here always reports a
    // difference.
    return runCatching {
        val ob = OfficialTemplatePreview.lockscreenInfo(before)
        val oa = OfficialTemplatePreview.lockscreenInfo(after)
        // The clock ids are cleared so that only the style fields are compared.
        val cb = OfficialTemplatePreview.parseClockBeanFields(ob.toString())?.copy(clockId = null, lockStyleClockId = null)
        val ca = OfficialTemplatePreview.parseClockBeanFields(oa.toString())?.copy(clockId = null, lockStyleClockId = null)
        // If neither side yields clock fields, both values are null and count as equal, so the
        // sub-field checks still run.
        if (cb != ca) return@runCatching false
        if (!sameSubFields(ob, oa, "doodle", DOODLE_FIELDS)) return@runCatching false
        if (!sameSubFields(ob, oa, "smartFrame", SMART_FRAME_FIELDS)) return@runCatching false
        sameSubFields(ob, oa, "wallpaperInfo", WALLPAPER_INFO_FIELDS)
    }.getOrElse { before == after }
}

/**
 * A sub-object missing on both sides counts as equal, and one present on one side only counts as
 * different. When both are present, every listed field must match; fields not in the list are
 * ignored. Example: doodle {solidColor: 1, extra: 2} against {solidColor: 1} matches.
 */
private fun sameSubFields(ob: JSONObject, oa: JSONObject, key: String, fields: List<String>): Boolean {
    val jb = ob.optJSONObject(key)
    val ja = oa.optJSONObject(key)
    if (jb != null && ja != null) {
        // An empty field list means that presence on both sides is enough to match.
        if (fields.isEmpty()) return true
        return fields.all { f -> optEquals(jb.opt(f), ja.opt(f)) }
    }
    return jb == null && ja == null
}

private fun optEquals(
    a: Any?,
    b: Any?,
): Boolean {
    // JSONObject.NULL is mapped to Kotlin null so that an explicit JSON null and an absent key,
    // for which opt returns null, compare equal. All other values are compared with equals.
    val va = if (a === JSONObject.NULL) null else a
    val vb = if (b === JSONObject.NULL) null else b
    return va == vb
}

/**
 * Fills asset paths missing from [after] with those of [before].
 */
private fun mergeSnapshotItem(
    after: WallpaperItem?,
    before: WallpaperItem?,
): WallpaperItem? {
    // When one side is missing, the other is returned unchanged. When both are present, the after
    // item wins for every field, and only its null asset paths are filled from before. Example:
    // after with imagePath null and sysImagePath "b", over before with imagePath "a", gives
    // imagePath "a" and sysImagePath "b".
    if (after == null) return before
    if (before == null) return after
    return after.copy(
        imagePath = after.imagePath ?: before.imagePath,
        sysImagePath = after.sysImagePath ?: before.sysImagePath,
        subjectMaskPath = after.subjectMaskPath ?: before.subjectMaskPath,
        sysSubjectMaskPath = after.sysSubjectMaskPath ?: before.sysSubjectMaskPath,
    )
}

/**
 * Follows the same baseline rule as lockItemChanged. No baseline desktop means no change, and a
 * missing captured desktop means a change. Otherwise only the content of the main image file
 * decides.
 */
private fun WallpaperSet.desktopItemChanged(after: WallpaperSet?): Boolean {
    val b = desktop ?: return false
    val a = after?.desktop ?: return true
    return !sameImageFile(b.imagePath, a.imagePath)
}

/**
 * Files count as the same when their bytes match or when their downsampled pixels
 * differ by less than a small average tolerance.
 */
private fun sameImageFile(
    pathBefore: String?,
    pathAfter: String?,
): Boolean {
    // Two null paths match and one null path does not. A path whose file is missing on either side
    // never matches, even when both paths are the same string.
    if (pathBefore == null || pathAfter == null) return pathBefore == pathAfter
    val fb = File(pathBefore)
    val fa = File(pathAfter)
    if (!fb.exists() || !fa.exists()) return false
    // Byte-for-byte equality is tried first. A read failure counts as not equal here, so the pixel
    // comparison still runs rather than the check ending.
    val rawEqual =
        runCatching {
            Arrays.equals(fb.readBytes(), fa.readBytes())
        }.getOrElse { false }
    if (rawEqual) return true
    return runCatching {
        // Both images are decoded small, with a long side of roughly 48 to 95 pixels for images at
        // least 96 pixels long. If either fails to decode, or the two sampled sizes differ, the
        // files count as different.
        val bmpB = decodeSampled(fb, maxSide = 48)
        val bmpA = decodeSampled(fa, maxSide = 48)
        if (bmpB == null || bmpA == null || bmpB.width != bmpA.width || bmpB.height != bmpA.height) {
            return@runCatching false
        }
        var diff = 0L
        var count = 0
        for (y in 0 until bmpB.height) {
            for (x in 0 until bmpB.width) {
                val c1 = bmpB.getPixel(x, y)
                val c2 = bmpA.getPixel(x, y)
                // Sums the absolute differences of the red, green and blue bytes over all sampled
                // pixels; alpha is ignored.
                diff += abs(((c1 shr 16) and 0xff) - ((c2 shr 16) and 0xff))
                diff += abs(((c1 shr 8) and 0xff) - ((c2 shr 8) and 0xff))
                diff += abs((c1 and 0xff) - (c2 and 0xff))
                count++
            }
        }
        // The threshold allows an average total difference of 24 per pixel across the three
        // channels, about 8 per channel. Example: a 75 by 34 sample has 2550 pixels, so the files
        // match when the summed difference is below 61200.
        diff < (count * 24L)
    }.getOrElse { false }
}

/**
 * Reads only the bounds first, then doubles a power-of-two inSampleSize while halving once more
 * would still leave the long side at maxSide or above. Example: a 1080 by 2400 image with maxSide
 * 48 checks 1200, 600, 300, 150 and 75, stops at sample 32 (2400/32/2=37), and decodes with a long
 * side of 75. A file that cannot be read reports non-positive bounds and yields null.
 */
private fun decodeSampled(file: File, maxSide: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / sample / 2 >= maxSide) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    return BitmapFactory.decodeFile(file.absolutePath, opts)
}

/**
 * Entry point for the mode page. It holds an edited copy of the mode plus the dialog and wallpaper
 * states, keeps them in step with the lifecycle and the desk clock, and renders GlassPageScaffold
 * with the top bar, overflow menu and pageContent. Most states are keyed on mode.id, so opening a
 * different mode starts from fresh state. A new Mode value with the same id only replaces
 * editedMode through the LaunchedEffect below.
 */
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
    onCompoundTriggerDraftChange: (CompoundTriggerDraft?) -> Unit,
    showCompoundTriggerDialog: Boolean,
    onShowCompoundTriggerDialogChange: (Boolean) -> Unit,
    onDoneEdit: (Mode) -> Boolean,
) {
    // System back is routed to the same onBack that the top bar's back button uses.
    BackHandler(onBack = onBack)

    // 详情页内正在编辑的 mode,随 mode.id 重置。
    val editedModeState = remember(mode.id) { mutableStateOf(mode) }
    var editedMode by editedModeState
    val context = LocalContext.current
    // Runs on first composition and again whenever an unequal Mode value arrives. Each run
    // replaces any local edits in editedMode with that value.
    LaunchedEffect(mode) {
        // 就寝模式以桌面时钟当前的日程为准
        val deskClockSchedule = if (mode.id == "bedtime") DeskClockState.schedule else null
        // For the bedtime mode, a schedule already known from the desk clock overrides the stored
        // one. Without one, the mode is taken exactly as given.
        editedMode = if (deskClockSchedule != null) {
            mode.copy(settings = mode.settings.copy(schedule = deskClockSchedule))
        } else {
            mode
        }
    }
    // 已配对蓝牙设备名解析(地址 -> 名称),仅 drivingTargetDevices 变化时重算。
    val drivingBtNames = remember(editedMode.settings.drivingTargetDevices) {
        // Keyed on the target device list, so the bonded-device lookup reruns only when that list
        // changes. Devices without a name are left out, and ModeDetailContent then shows the raw
        // address for them. If the lookup throws SecurityException, the map keeps whatever names
        // were added before the throw, possibly none.
        val names = LinkedHashMap<String, String>()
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

    var showManualDisplayPicker by remember { mutableStateOf(false) }
    // more 菜单的展开状态
    val showMoreMenu = remember { mutableStateOf(false) }
    val moreMenuAnchor = rememberGlassPopupAnchor()
    val showDeleteDialog = remember { mutableStateOf(false) }
    var showDisplayInfo by remember { mutableStateOf(false) }

    // One recovery object per Context, shared by every step of the wallpaper edit flow below.
    val recovery = remember(context) { WallpaperEditRecovery.get(context) }
    // 这些 snapshot 状态在 mode.id 变化时一同重置,避免上一个模式残留的对话框/状态串到新模式。
    val systemWallpaper = remember(mode.id) { mutableStateOf(WallpaperSet()) }
    val returnedWallpaperStart = remember(mode.id) { mutableStateOf<WallpaperEditRecovery?>(null) }
    val requestedWallpaperOwner = remember(mode.id) { mutableStateOf<String?>(null) }
    val sessionSavedWallpaper = remember(mode.id) { mutableStateOf(false) }
    // Incremented when a fresh wallpaper snapshot lands or the mode's wallpaper is saved, so that
    // previews reading it redraw.
    val wallpaperRefreshTick = remember(mode.id) { mutableIntStateOf(0) }
    val editDialogVisible = remember(mode.id) { mutableStateOf(false) }
    val compactHeaderVisible = remember(mode.id) { mutableStateOf(true) }

    LaunchedEffect(mode.id) {
        // Starts from the cached system wallpaper; later live captures replace it.
        systemWallpaper.value = WallpaperSnapshotBridge.readCachedCurrent(context)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Handles only page chrome. On stop it clears the dialog flag. On resume it shows the compact
    // header again and, when an editor was launched (requestedWallpaperOwner is set by
    // pageContent), clears that marker and reloads the cached wallpaper once. The edit transaction
    // itself is finished by the separate observer that pageContent registers.
    DisposableEffect(lifecycleOwner, mode.id) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> editDialogVisible.value = false
                Lifecycle.Event.ON_RESUME -> {
                    compactHeaderVisible.value = true
                    // 从壁纸编辑返回后刷新当前系统壁纸
                    if (requestedWallpaperOwner.value != null) {
                        requestedWallpaperOwner.value = null
                        systemWallpaper.value = WallpaperSnapshotBridge.readCachedCurrent(context)
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps it from outliving the page. A new owner or mode
        // id re-registers a fresh one.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Dialog switches for the trigger flow are reset with the mode id, so a picker left open on
    // one mode does not appear on the next.
    val showTriggerSelection = remember(mode.id) { mutableStateOf(false) }
    val showStartTimePicker = remember(mode.id) { mutableStateOf(false) }
    val showEndTimePicker = remember(mode.id) { mutableStateOf(false) }
    val showBatteryPicker = remember(mode.id) { mutableStateOf(false) }
    val showNfcPicker = remember(mode.id) { mutableStateOf(false) }
    val showHolidayPicker = remember(mode.id) { mutableStateOf(false) }
    val intentSettingsTarget = remember(mode.id) { mutableStateOf<String?>(null) }
    val showTriggerTypePicker = remember(mode.id) { mutableStateOf(false) }

    // The schedule query is sent once each time this branch enters composition. Every new non-null
    // schedule that DeskClockState then exposes is copied into editedMode. This updates the screen
    // only; onSave is not called.
    if (mode.id == "bedtime") {
        LaunchedEffect(Unit) {
            DeskClockState.sendCommand(context, "io.github.example.hypermodes.QUERY_SCHEDULE")
        }
        val latestSchedule = DeskClockState.schedule
        LaunchedEffect(latestSchedule) {
            if (latestSchedule != null) {
                editedMode = editedMode.copy(
                    settings = editedMode.settings.copy(schedule = latestSchedule),
                )
            }
        }
    }

    // Computed from editedMode, so the title and the delete dialog follow the mode as currently
    // held on the page.
    val displayModeName = localizedModeName(editedMode)
    val scrollBehavior = MiuixScrollBehavior()

    // The menu anchor and open flag are shared by the top bar button and the overlay menu, so both
    // read and write the same state.
    GlassPageScaffold(
        topBar = {
            topBarContent(displayModeName, scrollBehavior, onBack, moreMenuAnchor, showMoreMenu)
        },
        overlay = {
            overflowMenuContent(moreMenuAnchor, showMoreMenu, onRename, editedModeState, showDeleteDialog)
        },
    ) { innerPadding ->
        pageContent(scrollBehavior, editedModeState, context, onSave, onOpenRepeat, onOpenDrivingDetect,
            drivingBtNames, onOpenDrivingBluetoothPicker, onCompoundTriggerDraftChange, onShowCompoundTriggerDialogChange,
            showTriggerTypePicker, systemWallpaper, wallpaperRefreshTick, editDialogVisible,
            sessionSavedWallpaper, recovery, compactHeaderVisible, requestedWallpaperOwner, returnedWallpaperStart, onOpenWallpaper,
            onOpenApps, onOpenPausedApps, onOpenDisplayOptions, onOpenDeviceControl, showTriggerSelection,
            compoundTriggerDraft, showStartTimePicker, onOpenAppTriggerPicker, onOpenWifiTriggerPicker,
            onOpenBluetoothTriggerPicker, onOpenLocationTriggerPicker, onOpenIntentTriggerPicker, showBatteryPicker,
            showHolidayPicker, showNfcPicker, showCompoundTriggerDialog, intentSettingsTarget,
            showEndTimePicker, modeToEdit, showDeleteDialog, showManualDisplayPicker, showDisplayInfo, displayModeName, onDelete,
            showEditDialog, isCreatingNewMode, onDismissEdit, onDoneEdit, innerPadding)
    }
}

// Wallpaper edit flow of the mode detail screen: recovery, capture, editor launch and resume handling.
private fun saveModeChange(onSave: (Mode) -> Boolean, currentMode: MutableState<Mode>, mode: Mode): Boolean {
    // Returns onSave's result and writes the mode into currentMode only when the save succeeded. A
    // rejected save therefore leaves the screen showing the last stored value. Most setting rows
    // route their changes through here.
    if (!onSave(mode)) return false
    currentMode.value = mode
    return true
}

private fun refreshWallpaperPreview(
    recovery: WallpaperEditRecovery, context: Context,
    isPageActive: MutableState<Boolean>, systemWallpaper: MutableState<WallpaperSet>,
    wallpaperRefreshTick: MutableIntState,
) {
    // No capture is taken while a rollback is pending. The callback checks again because a
    // rollback may begin while the capture is still running.
    if (recovery.hasPending()) return
    WallpaperSnapshotBridge.captureCurrent(context) { snapshot ->
        if (isPageActive.value && snapshot != null && !recovery.hasPending()) {
            systemWallpaper.value = snapshot
            // The tick bump signals that a new snapshot has landed, which tells preview
            // composables to redraw.
            wallpaperRefreshTick.intValue++
        }
    }
}

private fun showWallpaperRecoveryError(context: Context) {
    Toast.makeText(context, R.string.wallpaper_recovery_error, Toast.LENGTH_SHORT).show()
}

/**
 * Starts an asynchronous rollback through recovery.recover, restoring the snapshot id with
 * restoreEdit. The editor-open flag is cleared when recovery finishes, or at once when recover
 * reports that nothing started. onAfterRecovered runs only after a successful rollback while the
 * page is active, and a failure shows a toast only in that case too. When nothing starts,
 * onAfterRecovered is never called.
 */
internal fun recoverWallpaper(
    recovery: WallpaperEditRecovery, context: Context,
    isWallpaperEditorOpen: MutableState<Boolean>, isPageActive: MutableState<Boolean>,
    onAfterRecovered: () -> Unit,
) {
    val started = recovery.recover(
        /* restore   */ { id, onResult -> WallpaperSnapshotBridge.restoreEdit(context, id, onResult) },
        /* onFinally */ { ok ->
            isWallpaperEditorOpen.value = false
            if (isPageActive.value) {
                if (ok) onAfterRecovered() else showWallpaperRecoveryError(context)
            }
        },
    )
    if (!started) isWallpaperEditorOpen.value = false
}

/**
 * Ends the edit transaction identified by transactionId. If this recovery no longer owns that
 * transaction, the call returns at once, so a late callback from an older edit cannot clear a
 * newer one. The editing id and the seeded set are cleared in both branches.
 */
private fun finishWallpaperEdit(
    recovery: WallpaperEditRecovery,
    editingLockId: MutableState<String?>, originalSet: MutableState<WallpaperSet?>,
    isWallpaperEditorOpen: MutableState<Boolean>, context: Context,
    isPageActive: MutableState<Boolean>, systemWallpaper: MutableState<WallpaperSet>,
    wallpaperRefreshTick: MutableIntState,
    transactionId: String, persist: Boolean,
) {
    if (!recovery.owns(transactionId)) return
    editingLockId.value = null
    originalSet.value = null
    // With persist true, the system wallpaper stays as edited. A failed keepChanges shows the
    // recovery error and skips the preview refresh.
    if (persist) {
        // Keep the edited wallpaper; no rollback runs.
        val keepResult = recovery.keepChanges(transactionId)
        isWallpaperEditorOpen.value = false
        if (keepResult) refreshWallpaperPreview(recovery, context, isPageActive, systemWallpaper, wallpaperRefreshTick)
        else showWallpaperRecoveryError(context)
    } else {
        // Ownership is released first, and then the system wallpaper is rolled back to the
        // captured snapshot. The preview is captured again only after a successful rollback.
        recovery.release(transactionId)
        recoverWallpaper(recovery, context, isWallpaperEditorOpen, isPageActive) {
            refreshWallpaperPreview(recovery, context, isPageActive, systemWallpaper, wallpaperRefreshTick)
        }
    }
}

/**
 * Second half of starting an edit. It captures a snapshot for editing, claims it with
 * recovery.begin, builds the set to edit, asks prepareEditSet to stage it for the given flag, and
 * then launches the editor for the target. The editor-open flag is set before the asynchronous
 * capture and stays set until the editor launches or the attempt ends, so startWallpaperEdit
 * ignores taps meanwhile.
 */
private fun captureAndOpenWallpaperEditor(
    context: Context, isWallpaperEditorOpen: MutableState<Boolean>,
    recovery: WallpaperEditRecovery, isPageActive: MutableState<Boolean>,
    editingLockId: MutableState<String?>, currentMode: MutableState<Mode>,
    originalSet: MutableState<WallpaperSet?>, openWallpaperEditor: (Mode, String) -> Boolean,
    isWallpaperEditing: MutableState<Boolean>, systemWallpaper: MutableState<WallpaperSet>,
    wallpaperRefreshTick: MutableIntState,
    target: String, which: Int,
) {
    isWallpaperEditorOpen.value = true
    WallpaperSnapshotBridge.captureForEdit(context) { snapshot ->
        val preview = snapshot?.preview
        // The attempt stops when the page has gone, the capture failed, the preview lacks either
        // the lock or the desktop item, or begin refuses the id. A toast shows only if the page is
        // still active. begin is evaluated last, so it is called only when the capture is usable.
        if (!isPageActive.value || snapshot == null || preview?.lock == null || preview.desktop == null ||
            !recovery.begin(snapshot.id)
        ) {
            isWallpaperEditorOpen.value = false
            if (isPageActive.value) {
                Toast.makeText(context, R.string.wallpaper_edit_error, Toast.LENGTH_SHORT).show()
            }
            return@captureForEdit
        }

        // From here on the snapshot id serves as the transaction id. The resume handler and the
        // dispose path look it up in editingLockId.
        editingLockId.value = snapshot.id
        val modeWP = currentMode.value.settings.wallpaper
        // Seed the editor from the mode's own wallpaper items where they are customized;
        // otherwise seed from the captured baseline.
        val editLock = modeWP?.lock?.takeIf {
            !it.lockStyleJson.isNullOrEmpty() || !it.imagePath.isNullOrEmpty() || !it.sysImagePath.isNullOrEmpty()
        } ?: preview.lock
        // A desktop item counts as customized on an image path alone, because it carries no style
        // JSON. A lock item that has a style JSON but no image still counts as customized.
        val editDesktop = modeWP?.desktop?.takeIf {
            !it.imagePath.isNullOrEmpty() || !it.sysImagePath.isNullOrEmpty()
        } ?: preview.desktop
        val set = WallpaperSet(editLock, editDesktop)
        // The seeded set is kept as the baseline that the resume handler compares the edited
        // result against.
        originalSet.value = set
        WallpaperSnapshotBridge.prepareEditSet(context, set, which, snapshot.id) { preparedOk ->
            if (!recovery.owns(snapshot.id)) return@prepareEditSet
            // The editor is launched only when staging worked and the page is still active. Once
            // it launches, isWallpaperEditing takes over from the open flag, which tells the
            // resume handler to collect the result.
            if (preparedOk && isPageActive.value && openWallpaperEditor(currentMode.value, target)) {
                isWallpaperEditing.value = true
                isWallpaperEditorOpen.value = false
            } else {
                if (isPageActive.value) {
                    Toast.makeText(context, R.string.wallpaper_edit_error, Toast.LENGTH_SHORT).show()
                }
                // Any failure at this point rolls the staged wallpaper back through
                // finishWallpaperEdit with persist false.
                finishWallpaperEdit(recovery, editingLockId, originalSet, isWallpaperEditorOpen, context,
                    isPageActive, systemWallpaper, wallpaperRefreshTick, snapshot.id, persist = false)
            }
        }
    }
}

/**
 * Entry point for an edit request. Requests are dropped while an edit is being prepared or the
 * editor is open. A pending rollback from an earlier edit runs first, and the new capture starts
 * only after that rollback succeeds while the page is active. If the rollback fails or cannot
 * start, the request ends without opening an editor.
 */
private fun startWallpaperEdit(
    recovery: WallpaperEditRecovery, isWallpaperEditorOpen: MutableState<Boolean>,
    isWallpaperEditing: MutableState<Boolean>, context: Context,
    isPageActive: MutableState<Boolean>, editingLockId: MutableState<String?>,
    currentMode: MutableState<Mode>, originalSet: MutableState<WallpaperSet?>,
    openWallpaperEditor: (Mode, String) -> Boolean, systemWallpaper: MutableState<WallpaperSet>,
    wallpaperRefreshTick: MutableIntState,
    target: String, which: Int,
) {
    if (isWallpaperEditorOpen.value || isWallpaperEditing.value) return
    if (recovery.hasPending()) {
        isWallpaperEditorOpen.value = true // block duplicate starts during async recovery
        recoverWallpaper(recovery, context, isWallpaperEditorOpen, isPageActive) {
            captureAndOpenWallpaperEditor(context, isWallpaperEditorOpen, recovery, isPageActive, editingLockId,
                currentMode, originalSet, openWallpaperEditor, isWallpaperEditing, systemWallpaper, wallpaperRefreshTick,
                target, which)
        }
        return
    }
    captureAndOpenWallpaperEditor(context, isWallpaperEditorOpen, recovery, isPageActive, editingLockId,
        currentMode, originalSet, openWallpaperEditor, isWallpaperEditing, systemWallpaper, wallpaperRefreshTick,
        target, which)
}

/**
 * Body of pageContent's DisposableEffect. It marks the page active, routes lifecycle events to
 * onLifecycleEvent, and on dispose clears the active flag before releasing any edit this page
 * still owns. Callbacks that check the flag skip their toasts and follow-ups while it is false.
 */
private fun DisposableEffectScope.observeLifecycle(
    lifecycleOwner: LifecycleOwner, isPageActive: MutableState<Boolean>, recovery: WallpaperEditRecovery,
    context: Context, editingLockId: MutableState<String?>,
    isWallpaperEditing: MutableState<Boolean>, isWallpaperEditorOpen: MutableState<Boolean>,
    systemWallpaper: MutableState<WallpaperSet>, wallpaperRefreshTick: MutableIntState,
    currentMode: MutableState<Mode>, originalSet: MutableState<WallpaperSet?>,
    onSave: (Mode) -> Boolean,
): DisposableEffectResult {
    isPageActive.value = true
    val observer = LifecycleEventObserver { owner, event ->
        onLifecycleEvent(recovery, context, editingLockId, isWallpaperEditing, isWallpaperEditorOpen, isPageActive,
            systemWallpaper, wallpaperRefreshTick, currentMode, originalSet, onSave, owner, event)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        isPageActive.value = false
        // An edit this page still owns is released; while the owner is resumed it is also rolled
        // back, so leaving the page mid-edit does not leave the edited wallpaper behind.
        val id = editingLockId.value?.takeIf { recovery.owns(it) }
        if (id != null) {
            recovery.release(id)
            // The rollback is started only while the owner is resumed. Otherwise dispose only
            // releases ownership of the edit.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                recoverWallpaper(recovery, context, isWallpaperEditorOpen, isPageActive, EmptyAction)
            }
        }
    }
}

/**
 * Acts on ON_RESUME only. When returning from an editor this page launched, with
 * isWallpaperEditing set and the transaction still owned, it captures the wallpaper for the mode,
 * saves any changed items into the mode and finishes the transaction. Any other resume refreshes
 * the preview, unless an edit is being prepared or finished.
 */
private fun onLifecycleEvent(recovery: WallpaperEditRecovery, context: Context, editingLockId: MutableState<String?>, isWallpaperEditing: MutableState<Boolean>, isWallpaperEditorOpen: MutableState<Boolean>, isPageActive: MutableState<Boolean>, systemWallpaper: MutableState<WallpaperSet>, wallpaperRefreshTick: MutableIntState, currentMode: MutableState<Mode>, originalSet: MutableState<WallpaperSet?>, onSave: (Mode) -> Boolean, lifecycleOwner: LifecycleOwner, event: Lifecycle.Event) {
    if (event == Lifecycle.Event.ON_RESUME) {
        val lockId = editingLockId.value
        if (isWallpaperEditing.value && lockId != null && recovery.owns(lockId)) {
            // Back from the external editor: capture the result and save changed items into the mode.
            isWallpaperEditing.value = false
            // The open flag blocks new edits and resume refreshes while the capture and save are
            // in flight. finishWallpaperEdit clears it in both of its branches.
            isWallpaperEditorOpen.value = true
            WallpaperSnapshotBridge.capture(context, currentMode.value.id) { captured ->
                if (!recovery.owns(lockId)) return@capture
                val baseline = originalSet.value
                // A side counts as changed only when the capture has that item and it differs from
                // the seeded baseline according to the comparison helpers. Example: a lock style
                // change with the same desktop file gives lockChanged true and desktopChanged
                // false, so only the lock item is replaced and the desktop item stays as the mode
                // had it.
                val lockChanged = captured?.lock != null && baseline?.lockItemChanged(captured) == true
                val desktopChanged = captured?.desktop != null && baseline?.desktopItemChanged(captured) == true
                val modeUpdated = if (isPageActive.value && captured != null && (lockChanged || desktopChanged)) {
                    val oldWp = currentMode.value.settings.wallpaper
                    // A changed item from the capture keeps the mode's old asset paths wherever
                    // the capture left them null.
                    val newLock = if (lockChanged) mergeSnapshotItem(captured.lock, oldWp?.lock) else oldWp?.lock
                    val newDesktop = if (desktopChanged) mergeSnapshotItem(captured.desktop, oldWp?.desktop) else oldWp?.desktop
                    saveModeChange(onSave, currentMode, currentMode.value.copy(
                        settings = currentMode.value.settings.copy(wallpaper = WallpaperSet(newLock, newDesktop)),
                    ))
                } else false
                // The tick moves only when the save succeeded, so previews redraw for the
                // wallpaper that was actually stored.
                if (modeUpdated) wallpaperRefreshTick.intValue++
                val isActiveMode = ModeStore.getCurrentActiveModeId(context) == currentMode.value.id
                // The edited system wallpaper is kept only when the mode was updated and it is the
                // active mode. In every other case the system wallpaper is rolled back, while any
                // saved change stays in the mode's settings. Example: editing an inactive mode's
                // lock screen saves the new lock item and then restores the system lock screen to
                // the snapshot.
                val applySucceeded = modeUpdated && isActiveMode
                finishWallpaperEdit(recovery, editingLockId, originalSet, isWallpaperEditorOpen, context,
                    isPageActive, systemWallpaper, wallpaperRefreshTick, lockId, applySucceeded)
            }
        } else if (!isWallpaperEditorOpen.value) {
            // A plain resume re-reads the system wallpaper. This is skipped while an edit is being
            // prepared or finished.
            refreshWallpaperPreview(recovery, context, isPageActive, systemWallpaper, wallpaperRefreshTick)
        }
    }
}

// ModeDetailScreen helpers: the trigger-draft handlers, the top bar and the page
// content with its overflow menu.

private fun returnToCompoundDraft(
    draft: CompoundTriggerDraft?,
    onResult: (Boolean) -> Unit,
) {
    // Without a draft there is no compound editor to go back to. With one, onResult(true) shows
    // the compound editor again.
    draft ?: return
    onResult(true)
}

/**
 * Routes a picked trigger. With a compound draft open, the trigger is appended to the draft and
 * the compound editor is reopened; nothing is saved yet. Without a draft, the trigger is added as
 * a standalone group through withStandaloneTriggers and saved through saveModeChange.
 */
private fun addTrigger(
    draft: CompoundTriggerDraft?,
    onDraftUpdated: (CompoundTriggerDraft) -> Unit,
    onDraftClosed: (Boolean) -> Unit,
    mode: MutableState<Mode>,
    onModeSaved: (Mode) -> Boolean,
    trigger: ModeTrigger,
) {
    if (draft != null) {
        onDraftUpdated(draft.adding(listOf(trigger)))
        onDraftClosed(true)
        return
    }
    val updated = currentMode(mode).withStandaloneTriggers(listOf(trigger))
    // Only save when a new instance was produced.
    if (updated !== currentMode(mode)) saveModeChange(onModeSaved, mode, updated)
}

@Composable
private fun topBarContent(
    title: String,
    scrollBehavior: ScrollBehavior,
    onBack: () -> Unit,
    menuAnchor: GlassPopupAnchor,
    menuOpen: MutableState<Boolean>,
) {
    // Top bar drawn over the page backdrop. The overflow button only opens the menu; the overlay
    // is what renders it.
    val backdrop = LocalPageBackdrop.current
    GlassTopAppBar(
        title = title,
        blurEnabled = true,
        backdrop = backdrop,
        scrollBehavior = scrollBehavior,
        navigationIcon = { GlassBackButton(onBack) },
        actions = {
            GlassOverflowButton(menuAnchor, remember { { setMenuOpen(menuOpen, true) } })
        },
    )
}

@Composable
private fun BoxScope.overflowMenuContent(
    menuAnchor: GlassPopupAnchor,
    menuOpen: MutableState<Boolean>,
    onRenamed: (Mode) -> Unit,
    mode: MutableState<Mode>,
    deleteConfirmOpen: MutableState<Boolean>,
) {
    // The menu closes before each action. Rename passes the mode as currently edited on this page.
    // Delete only opens the confirmation dialog that pageContent draws, and that dialog performs
    // the delete.
    GlassOverflowMenu(
        menuAnchor,
        isMenuOpen(menuOpen),
        remember { { setMenuOpen(menuOpen, false) } },
    ) {
        GlassPopupItem(
            stringResource(R.string.rename),
            remember(onRenamed, mode) {
                {
                    setMenuOpen(menuOpen, false)
                    onRenamed(currentMode(mode))
                }
            },
        )
        GlassPopupItem(
            stringResource(R.string.delete),
            remember {
                {
                    setMenuOpen(menuOpen, false)
                    setDeleteConfirmOpen(deleteConfirmOpen, true)
                }
            },
        )
    }
}

/**
 * Lays out the page as one LazyColumn: a hero with the on/off button, then mode-specific sections
 * (bedtime reminder and repeat, driving detection and devices, or the trigger list for every other
 * mode), then wallpaper, notifications, paused apps and further settings. The dialogs those
 * sections open follow the list. Dialog visibility lives in the passed-in states, so the list and
 * the dialogs talk through them and through the compound draft callbacks.
 */
@Composable
fun ModeDetailContent(
    scrollBehavior: ScrollBehavior,
    modeState: MutableState<Mode>,
    context: Context,
    onUpdateMode: (Mode) -> Boolean,
    onOpenRepeat: (Mode) -> Unit,
    onOpenDrivingSetup: (Mode) -> Unit,
    deviceNames: Map<String, String>,
    onEditDrivingDevices: (Mode) -> Unit,
    onCompoundDraftChange: (CompoundTriggerDraft?) -> Unit,
    onCompoundEditingChange: (Boolean) -> Unit,
    showTriggerTypePickerState: MutableState<Boolean>,
    showWallpaperPickerState: MutableState<Boolean>,
    previewVersionState: MutableIntState,
    showWallpaperRecoveryPromptState: MutableState<Boolean>,
    showWallpaperRecoveryDialogState: MutableState<Boolean>,
    wallpaperEditRecovery: WallpaperEditRecovery?,
    showWallpaperTipDialogState: MutableState<Boolean>,
    showWallpaperSheetState: MutableState<Boolean>,
    cropUriState: MutableState<Uri?>,
    onWallpaperChange: (String?, String?) -> Unit,
    onOpenPausedApps: (Mode) -> Unit,
    onPickAllowedApps: (Mode) -> Unit,
    onOpenDisplayOptions: (Mode) -> Unit,
    onOpenDeviceControl: (Mode) -> Unit,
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
    onSaveEditedMode: (Mode) -> Boolean,
    padding: PaddingValues,
) {
    // Read once and reused as the glass backdrop of the info dialog.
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
                // Built-in ids get fixed descriptions. Any other mode shows its own description,
                // or a generic one when that description is empty.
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
                            // applyModeChangeNow returns the mode unchanged when the bridge call
                            // fails, so the button label then stays as it was. This button does
                            // not call onUpdateMode.
                            val updatedMode = applyModeChangeNow(context, current, shouldEnable)
                            modeState.value = updatedMode
                        }
                    },
                )
            }
        }

        // The bedtime mode shows its fullscreen entry, the visual edge switch and the reminder and
        // repeat rows in place of the trigger section.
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
                    ReminderAndRepeatItems(onUpdateMode, modeState, showSleepReminderPickerState, onOpenRepeat)
                }
            }
        }

        // The driving mode replaces the trigger list with auto-detect. A tap on the card opens the
        // driving setup, while the switch itself saves drivingAutoDetect.
        if (modeState.value.id == "driving") {
            item { DrivingIntroCard() }
            item {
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

            // The device list and its add row appear only while auto-detect is on. Each row's
            // delete removes that address from the target devices.
            if (modeState.value.settings.drivingAutoDetect) {
                item { TriggerSectionTitle(stringResource(R.string.driving_setup_section_edit)) }
                modeState.value.settings.drivingTargetDevices.forEach { addr ->
                    item {
                        val name = deviceNames[addr] ?: addr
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
            // Every mode other than bedtime and driving gets the schedule card, one card per
            // trigger group, and an add button that opens the single-or-compound type picker.
            item { TriggerSectionTitle(stringResource(R.string.trigger_section_title)) }
            item { ScheduleItem(onUpdateMode, modeState) }
            // Items are keyed by position, so a group's key shifts when an earlier group is
            // removed. Only compound groups get an edit action. Editing seeds a draft with
            // groupIndex, so confirming in the compound editor replaces that group instead of
            // appending a new one.
            modeState.value.settings.triggerGroups.forEachIndexed { index, group ->
                item(key = "trigger_group_$index") {
                    TriggerGroupCard(
                        group = group,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        onEdit = if (group is ModeTriggerGroup.Compound) {
                            {
                                onCompoundDraftChange(
                                    CompoundTriggerDraft(
                                        triggers = group.triggers,
                                        groupIndex = index
                                    )
                                )
                                onCompoundEditingChange(true)
                            }
                        } else null,
                        onRemove = {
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
            // Wallpaper edit and refresh requests from the panel come back through
            // onWallpaperChange. Mode saves made by the panel itself go through saveModeChange.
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
                previewVersionState = previewVersionState,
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
                dndSettingsCard(onUpdateMode, modeState, onPickAllowedApps, showContactFilterPickerState)
            }
        }

        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                insideMargin = PaddingValues(0.dp),
            ) {
                pausedAppsCard(onOpenPausedApps, modeState)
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
                    title = stringResource(R.string.display_settings),
                    summary = displayOptionsSummary(modeState.value.settings),
                    onClick = { onOpenDisplayOptions(modeState.value) },
                )
                SuperArrow(
                    title = stringResource(R.string.device_control),
                    summary = deviceControlSummary(modeState.value.settings),
                    onClick = { onOpenDeviceControl(modeState.value) },
                )
            }
        }

        item { ModeFeatureHintsPanel() }
    }

    // Single-trigger picker, also reached from the compound editor's add button. Dismissing it
    // returns to the compound editor when a draft exists. Time, battery, holiday and NFC open
    // local pickers. App, Wi-Fi, location and Bluetooth go to external pickers with the current
    // draft. Any other type goes to onSelectOtherTrigger.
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

    // First step of adding a trigger. Single clears any draft and opens the picker above. Compound
    // starts an empty draft with no groupIndex, so its confirm appends a new group.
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

    // Confirming an empty draft saves nothing, and in every case the editor closes and the draft
    // is dropped. The add button hides the editor while the single picker is open; addTrigger then
    // appends the picked trigger to the draft and reopens the editor.
    CompoundTriggerEditDialog(
        show = showCompoundEditor,
        triggers = compoundDraft?.triggers ?: emptyList(),
        onDismissRequest = {
            onCompoundEditingChange(false)
            onCompoundDraftChange(null)
        },
        onConfirm = {
            if (compoundDraft != null && compoundDraft.triggers.isNotEmpty()) {
                // A draft with a groupIndex replaces that group; one without is appended. Example:
                // editing index 1 of [A, B, C] gives [A, new, C], while a new draft gives [A, B,
                // C, new].
                val newGroup = ModeTriggerGroup.Compound(compoundDraft.triggers)
                val groups = modeState.value.settings.triggerGroups
                val editingIndex = compoundDraft.groupIndex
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
                // Triggers are removed by position, and only the draft changes. Nothing is saved
                // until confirm.
                val remaining = compoundDraft.triggers.filterIndexed { i, _ -> i != index }
                onCompoundDraftChange(compoundDraft.copy(triggers = remaining))
            }
        },
        onAddTrigger = {
            onCompoundEditingChange(false)
            showTriggerSelectionState.value = true
        },
    )

    // The start time picker opens at the default schedule start. Confirming stores the chosen
    // start and chains straight to the end picker.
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

    // Example: a start of 23:30 suggests an end of 0:30, because the hour wraps with % 24. With no
    // pending start, the ModeSchedule defaults are used.
    val pending = pendingStartTimeState.value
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
                // Dismissing the end picker drops the pending start. The enabled schedule is built
                // only when a start was stored, and addTrigger then puts it into an open compound
                // draft or saves it as a standalone time trigger.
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

    // Opens at 20 and "below". The chosen values go through addTrigger like every other picked
    // trigger.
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

    // The holiday and NFC pickers follow the same pattern as the battery picker: close, then
    // addTrigger. Dismissing either returns to the compound editor when a draft exists.
    HolidayTriggerPickerDialog(
        show = showHolidayPickerState.value,
        onDismissRequest = {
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

    // The reminder is not stored in the mode. The current value comes from DeskClockState, and a
    // change is sent through DeskClockState.sendCommand with a reminderMinutes extra.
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

    // The chosen contact filter is saved into the mode. The dialog closes even when the save is
    // rejected.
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

    // Confirming closes the info dialog and hands the current mode to onInfoConfirm.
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

    // The edit dialog is composed only when there is a mode to edit; show controls its visibility.
    editingMode?.let { mode ->
        EditModeDialog(
            show = showEditDialog,
            mode = mode,
            isNew = isNewMode,
            onDismiss = onDismissEditDialog,
            onDone = onSaveEditedMode,
        )
    }
}

// Turns the mode on or off through the bridge; the local state only changes when the bridge call succeeds.
private fun toggleMode(context: Context, state: MutableState<Mode>) {
    // The bridge call is chosen from the current enabled flag: a disabled mode is activated and an
    // enabled one is deactivated.
    val result = if (!readMode(state).enabled) {
        ModeControlBridge.activateMode(context, readMode(state).id)
    } else {
        ModeControlBridge.deactivateMode(context, readMode(state).id)
    }
    if (result) {
        // newEnabled is computed before the write, so the bedtime sync below receives the same
        // value.
        val newEnabled = !readMode(state).enabled
        writeMode(state, readMode(state).copy(enabled = newEnabled))
        // Sync bedtime mode state with DeskClockState
        if (readMode(state).id == "bedtime") {
            DeskClockState.updateBedtimeActive(context, newEnabled)
        }
    } else {
        Toast.makeText(context, R.string.mode_change_error, Toast.LENGTH_SHORT).show()
    }
}

@Composable
private fun LazyItemScope.ScheduleItem(
    onSaveMode: (Mode) -> Boolean,
    modeState: MutableState<Mode>
) {
    // A mode without a schedule shows the default ModeSchedule. Its first change then stores a
    // full schedule in the mode.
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
    showReminderPickerState: MutableState<Boolean>,
    onOpenRepeat: (Mode) -> Unit,
) {
    // The reminder value comes from DeskClockState rather than from the mode. Tapping the row only
    // opens the picker dialog that ModeDetailContent owns.
    val reminderTitle = stringResource(R.string.sleep_reminder)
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
    // Repeat days fall back to the default schedule's when the mode has none. The row opens the
    // repeat page with the current mode.
    val schedule = readMode(modeState).settings.schedule ?: ModeSchedule()
    val repeatValue = repeatSummary(schedule.repeatDays)
    ValueSettingItem(
        title = repeatTitle,
        summary = repeatDesc,
        value = repeatValue,
        onClick = { onRepeatCycleClick(onOpenRepeat, modeState) },
        modifier = Modifier.fillMaxWidth()
    )
}

private fun onRepeatCycleClick(onOpenRepeat: (Mode) -> Unit, modeState: MutableState<Mode>) {
    onOpenRepeat(readMode(modeState))
}

/**
 * Hands the current mode to onSaveMode unchanged and ignores the result.
 */
private fun onDrivingSettingClick(onSaveMode: (Mode) -> Boolean, modeState: MutableState<Mode>) {
    onSaveMode(readMode(modeState))
}

@Composable
private fun ColumnScope.DrivingItem(
    onSaveMode: (Mode) -> Boolean,
    modeState: MutableState<Mode>
) {
    // A row with the driving texts, a chevron and an auto-detect switch. The switch saves through
    // saveModeChange and reads modeState, so it flips only when the save succeeds.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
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

@Composable
private fun LazyItemScope.WallpaperItem(
    wallpaperGenerating: MutableState<Boolean>,
    isWallpaperEditing: MutableState<Boolean>,
    wallpaperRecovery: WallpaperEditRecovery,
    context: Context,
    isPageActive: MutableState<Boolean>,
    editingLockId: MutableState<String?>,
    modeState: MutableState<Mode>,
    originalSet: MutableState<WallpaperSet?>,
    openWallpaperEditor: (Mode, String) -> Boolean,
    wallpaperState: MutableState<WallpaperSet>,
    previewVersionState: MutableIntState,
    onModeChange: (Mode) -> Boolean,
) {
    // Wallpaper card with a progress overlay while wallpaperGenerating is set. The same flag is
    // passed to startWallpaperEdit as its editor-open flag, so the spinner shows while an edit is
    // being prepared, finished or rolled back, and further taps are ignored during that time.
    val mode = readMode(modeState)
    val wallpaper = mode.settings.wallpaper
    val currentWallpaper = readWallpaper(wallpaperState)
    val previewVersion = readPreviewVersion(previewVersionState)
    // Lock and desktop edits differ only in the target and the WallpaperManager flag, FLAG_LOCK or
    // FLAG_SYSTEM.
    val editWallpaper = { target: String, which: Int ->
        startWallpaperEdit(
            wallpaperRecovery,
            wallpaperGenerating,
            isWallpaperEditing,
            context,
            isPageActive,
            editingLockId,
            modeState,
            originalSet,
            openWallpaperEditor,
            wallpaperState,
            previewVersionState,
            target,
            which,
        )
    }
    // A refresh clears the mode's cached preview and saves the mode, bumps the preview version at
    // once, and then re-captures the system wallpaper. That capture bumps the version again when
    // its snapshot lands.
    val refreshWallpaper = {
        val clearedPreviewModeChange = readMode(modeState).copy(
            settings = readMode(modeState).settings.copy(wallpaperPreviewCache = null),
        )
        saveModeChange(onModeChange, modeState, clearedPreviewModeChange)
        writePreviewVersion(previewVersionState, readPreviewVersion(previewVersionState) + 1)
        refreshWallpaperPreview(
            wallpaperRecovery,
            context,
            isPageActive,
            wallpaperState,
            previewVersionState,
        )
    }

    Box {
        WallpaperOverviewCard(
            wallpaper = wallpaper,
            previewWallpaper = currentWallpaper,
            previewVersion = previewVersion,
            onEditLockScreen = { editWallpaper("lock", WallpaperManager.FLAG_LOCK) },
            onEditDesktop = { editWallpaper("desktop", WallpaperManager.FLAG_SYSTEM) },
            onRefreshPreview = refreshWallpaper,
            modifier = Modifier,
        )
        if (isBusy(wallpaperGenerating)) {
            Box(
                Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.Black.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }
    }
}

private fun removeDrivingDevice(
    deviceId: String,
    modeState: MutableState<Mode>,
    onModeChange: (Mode) -> Boolean,
) {
    // Drops the device from the driving targets and saves through saveModeChange, so the state
    // changes only when the save succeeds.
    val updated = readMode(modeState).copy(
        settings = readMode(modeState).settings.copy(
            drivingTargetDevices = readMode(modeState).settings.drivingTargetDevices - deviceId,
        ),
    )
    saveModeChange(onModeChange, modeState, updated)
}

private fun forwardCurrentMode(
    onMode: (Mode) -> Unit,
    modeState: MutableState<Mode>,
) {
    // Forwards the mode as currently edited on the page, not as it was first passed in.
    onMode(readMode(modeState))
}

// Opens the compound trigger editor for the group at the given position.
private fun openCompoundTriggerDraft(
    onDraft: (CompoundTriggerDraft) -> Unit,
    group: ModeTriggerGroup,
    index: Int,
    onEditorVisible: (Boolean) -> Unit,
) {
    // The group must be a compound group; any other type makes the cast throw. The draft keeps the
    // group, its index and its triggers, and then the editor is shown.
    val compound = group as ModeTriggerGroup.Compound
    onDraft(CompoundTriggerDraft(compound, index, compound.triggers))
    onEditorVisible(true)
}

// Card body for the do-not-disturb settings: the "allow all" switch and,
// when DND is on, the contact filter and allowed apps entries.
@Composable
private fun ColumnScope.dndSettingsCard(
    onSaveMode: (Mode) -> Boolean,
    modeState: MutableState<Mode>,
    onSelectDndApps: (Mode) -> Unit,
    showContactBottomSheet: MutableState<Boolean>
) {
    Column {
        // The "allow all" switch shows the inverse of enableDnd. Turning it on disables DND and
        // hides the rows below.
        val isEverything = !modeState.value.settings.enableDnd
        SettingItem(
            title = stringResource(R.string.allow_all_notifications),
            subtitle = "",
            value = isEverything,
            onChange = {
                val newMode = modeState.value.copy(settings = modeState.value.settings.copy(enableDnd = !it))
                saveModeChange(onSaveMode, modeState, newMode)
            },
            modifier = Modifier.fillMaxWidth()
        )
        if (modeState.value.settings.enableDnd) {
            SettingItem(
                title = stringResource(R.string.contacts),
                subtitle = when (modeState.value.settings.contactFilter) {
                    1 -> stringResource(R.string.all_contacts)
                    2 -> stringResource(R.string.starred_contacts)
                    else -> stringResource(R.string.no_contacts)
                },
                value = false,
                onChange = { },
                onClick = {
                    showContactBottomSheet.value = true
                },
                modifier = Modifier.fillMaxWidth()
            )

            SettingItem(
                title = stringResource(R.string.apps),
                subtitle = if (modeState.value.settings.allowedApps.isEmpty()) {
                    stringResource(R.string.no_apps_except)
                } else {
                    ""
                },
                value = false,
                onChange = { },
                onClick = { onSelectDndApps(modeState.value) },
                modifier = Modifier.fillMaxWidth(),
                addon = if (modeState.value.settings.allowedApps.isEmpty()) {
                    null
                } else {
                    {
                        AppIconStack(modeState.value.settings.allowedApps, Modifier.padding(end = 12.dp))
                    }
                }
            )
        }
    }
}

// Card body listing the apps paused by this mode.
@Composable
private fun ColumnScope.pausedAppsCard(
    onSelectPausedApps: (Mode) -> Unit,
    modeState: MutableState<Mode>
) {
    // Uses the same layout as the DND apps row: a text subtitle when nothing is paused, otherwise
    // an icon stack. Tapping opens the paused apps picker with the current mode.
    SettingItem(
        title = stringResource(R.string.paused_apps),
        subtitle = if (modeState.value.settings.pausedApps.isEmpty()) {
            stringResource(R.string.no_apps_paused)
        } else {
            ""
        },
        value = false,
        onChange = { },
        onClick = { onSelectPausedApps(modeState.value) },
        modifier = Modifier.fillMaxWidth(),
        addon = if (modeState.value.settings.pausedApps.isEmpty()) {
            null
        } else {
            {
                AppIconStack(modeState.value.settings.pausedApps, Modifier.padding(end = 12.dp))
            }
        }
    )
}

@Composable
fun ModeDetailScreen(
    initialMode: Mode,
    onBack: () -> Unit,
    onAppSelected: (Mode) -> Unit,
    onWifiSelected: (Mode) -> Unit,
    onBluetoothSelected: (Mode) -> Unit,
    onLocationSelected: (Mode) -> Unit,
    onIntentSelected: (Mode) -> Unit,
    onMusicSelected: (Mode) -> Unit,
    onDisplayClick: (Mode) -> Unit,
    onDeviceClick: (Mode) -> Unit,
    pendingModeUpdate: Mode?,
    compoundDraft: CompoundTriggerDraft?,
    onEditingChanged: (Boolean) -> Unit,
    onTriggerChanged: (CompoundTriggerDraft?) -> Unit,
    currentAppAllowed: (Mode) -> Boolean,
) {
    // Trigger-only page driven by initialMode. It keeps its own mode copy and dialog flags, all
    // reset when initialMode.id changes, and edits the trigger groups through CompoundTrigger.
    // Changes stay in this local state. A compound draft is committed only through commitTrigger,
    // and the display and device rows hand the local mode to their callbacks.
    var mode by remember(initialMode.id) { mutableStateOf(initialMode) }
    var pickerVisible by remember(initialMode.id) { mutableStateOf(false) }
    var timeVisible by remember(initialMode.id) { mutableStateOf(false) }
    // The compound editor starts open when a draft is already present, and the battery picker when
    // pendingModeUpdate carries a standalone battery trigger.
    var editorVisible by remember(initialMode.id) { mutableStateOf(compoundDraft != null) }
    var batteryVisible by
        remember(initialMode.id) {
            mutableStateOf(pendingModeUpdate?.compoundTrigger?.batteryTrigger != null)
        }
    var nfcVisible by remember(initialMode.id) { mutableStateOf(false) }
    var holidayVisible by remember(initialMode.id) { mutableStateOf(false) }
    val stackTitle = stringResource(R.string.time_title)
    // Routes a picked type. Some types open local pickers, others hand the local mode to a
    // callback, and music is added at once as a standalone trigger. A type not listed only closes
    // the picker.
    val triggerTypeChanged: (String) -> Unit = { type ->
        pickerVisible = false
        when (type) {
            "intent" -> onIntentSelected(mode)
            "battery" -> batteryVisible = true
            "app" -> onAppSelected(mode)
            "nfc" -> nfcVisible = true
            "time" -> timeVisible = true
            "wifi" -> onWifiSelected(mode)
            "music" -> mode = mode.withStandaloneTriggers(listOf(ModeTrigger.Music))
            "holiday" -> holidayVisible = true
            "location" -> onLocationSelected(mode)
            "bluetooth" -> onBluetoothSelected(mode)
        }
    }
    // Discarding a draft closes the editor, clears the draft and reopens the type picker.
    val editorClosed: () -> Unit = {
        editorVisible = false
        onTriggerChanged(null)
        pickerVisible = true
    }
    // Starts an empty draft and reports editing to the caller, while this page's own editor flag
    // is cleared.
    val newTriggerClicked: () -> Unit = {
        editorVisible = false
        onTriggerChanged(CompoundTriggerDraft())
        onEditingChanged(true)
    }
    // The draft is applied to the local mode and accepted when nothing changed or
    // currentAppAllowed approves the result. Otherwise nothing changes and the editor stays as it
    // was. Without a draft, nothing happens.
    val commitTrigger: () -> Unit = {
        val newMode = compoundDraft?.applyTo(mode)
        if (newMode != null && (newMode == mode || currentAppAllowed(newMode))) {
            mode = newMode
            onEditingChanged(false)
            onTriggerChanged(null)
        }
    }
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = Color.Transparent,
        topBar = {
            val context = LocalContext.current
            ThemedTopAppBar(
                title = mode.displayName(context, 0),
                navigationIcon = {
                    Spacer(Modifier.width(16.dp))
                    Material3Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        modifier = Modifier.clickable { onBack() },
                        contentDescription = stringResource(R.string.back),
                    )
                },
            )
        },
        content = { padding ->
            Column(modifier = Modifier.padding(padding).fillMaxSize()) {
                // Battery results replace any standalone battery group through
                // CompoundTrigger.copy, while time, NFC and holiday results go through
                // withStandaloneTriggers. Edit opens the editor on the draft for that group index,
                // or a null draft when the index is out of range. Delete drops the group at that
                // index.
                ModeTriggersItem(
                    mode,
                    stackTitle,
                    pickerVisible,
                    timeVisible = timeVisible,
                    batteryVisible = batteryVisible,
                    nfcVisible = nfcVisible,
                    holidayVisible = holidayVisible,
                    editorVisible = editorVisible,
                    compoundDraft = compoundDraft,
                    pendingModeUpdate = pendingModeUpdate,
                    onAddClick = { pickerVisible = true },
                    onPickerDismiss = { pickerVisible = false },
                    onCreateNewTrigger = newTriggerClicked,
                    onPickerSelect = { triggerTypeChanged(it) },
                    onTimeDismiss = { timeVisible = false },
                    onTimeChanged = {
                        mode = mode.copy(timeTrigger = it)
                        timeVisible = false
                    },
                    onBatteryDismiss = { batteryVisible = false },
                    onBatteryChanged = {
                        mode =
                            mode.copy(
                                compoundTrigger = mode.compoundTrigger.copy(batteryTrigger = it),
                            )
                        batteryVisible = false
                    },
                    onNfcDismiss = { nfcVisible = false },
                    onNfcChanged = {
                        mode = mode.copy(nfcTag = it)
                        nfcVisible = false
                    },
                    onHolidayDismiss = { holidayVisible = false },
                    onHolidayChanged = {
                        mode = mode.copy(holidayTrigger = it)
                        holidayVisible = false
                    },
                    onCompoundDraftChange = { onTriggerChanged(it) },
                    onEditRule = { index ->
                        editorVisible = true
                        onEditingChanged(true)
                        onTriggerChanged(mode.compoundTrigger.withIndependentEntries().getOrNull(index))
                    },
                    onDeleteRule = { index ->
                        mode =
                            mode.copy(
                                compoundTrigger = mode.compoundTrigger.withoutIndependentEntry(index),
                            )
                    },
                    onCommitDraft = commitTrigger,
                    onDiscardDraft = editorClosed,
                )
                Material3Card {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The switch callback is a no-op; only a click on the item opens the settings page.
                        SettingItem(
                            stringResource(R.string.display_settings),
                            displayOptionsSummary(mode.settings),
                            false,
                            {},
                            { onDisplayClick(mode) },
                            Modifier.fillMaxWidth(),
                        )
                        SettingItem(
                            stringResource(R.string.device_control),
                            deviceControlSummary(mode.settings),
                            false,
                            {},
                            { onDeviceClick(mode) },
                            Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        },
    )
}

// Setters for the screen's state holders.
private fun setSelectedMode(state: MutableState<Mode>, mode: Mode) {
    state.value = mode
}

private fun setWallpaperSet(state: MutableState<WallpaperSet?>, set: WallpaperSet) {
    state.value = set
}

private fun setOtherWallpaperSet(state: MutableState<WallpaperSet?>, set: WallpaperSet) {
    state.value = set
}

private fun setText(state: MutableState<String?>, text: String) {
    state.value = text
}

private fun setIntValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPairValue(state: MutableState<Pair<Int, Int>?>, value: Pair<Int, Int>) {
    state.value = value
}

@Composable
private fun DeleteModeDialogBody(
    modeName: String,
    onDelete: (Mode) -> Unit,
    selectedMode: MutableState<Mode>,
    showDialog: MutableState<Boolean>
) {
    // Confirmation body. Cancel only hides the dialog. Delete hides it and passes the mode held in
    // selectedMode at click time, because the remembered action reads the state when it runs.
    Column(
        modifier = Modifier
            .padding(5.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(id = R.string.delete_mode_title),
            modifier = Modifier.padding(bottom = 12.dp),
            textAlign = TextAlign.Center,
            style = MiuixTheme.textStyles.title3
        )
        Text(
            text = stringResource(id = R.string.delete_mode_confirm, modeName),
            modifier = Modifier.padding(bottom = 20.dp),
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            textAlign = TextAlign.Center,
            style = MiuixTheme.textStyles.body1.copy(fontWeight = FontWeight.Medium)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                text = stringResource(id = R.string.cancel),
                onClick = { showDialog.value = false },
                modifier = Modifier.weight(1f)
            )
            val confirmAction = remember(onDelete, selectedMode) {
                {
                    showDialog.value = false
                    onDelete(selectedMode.value)
                    Unit
                }
            }
            GlassActionButton(
                text = stringResource(id = R.string.delete),
                onClick = confirmAction,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

// State accessors the page pieces read and write through.
private fun currentMode(state: MutableState<Mode>): Mode = state.value

private fun readMode(state: MutableState<Mode>): Mode = state.value

private fun writeMode(state: MutableState<Mode>, mode: Mode) {
    state.value = mode
}

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDeleteConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readWallpaper(state: MutableState<WallpaperSet>): WallpaperSet = state.value

private fun readPreviewVersion(state: MutableIntState): Int = state.intValue

private fun writePreviewVersion(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

/**
 * Turns [mode] on or off now through the bridge (see toggleMode) and returns it as it stands
 * afterwards: with [enable] applied on success, unchanged on failure.
 */
fun applyModeChangeNow(context: Context, mode: Mode, enable: Boolean): Mode {
    // Seeds a throwaway state with enabled set to the opposite of enable, which makes toggleMode
    // activate when enabling and deactivate when disabling, whatever mode.enabled was. Example:
    // enable true seeds enabled false. Success flips it to true, which matches enable, so the
    // updated copy is returned. Failure leaves it false, so the mode is returned as passed.
    val state = mutableStateOf(mode.copy(enabled = !enable))
    toggleMode(context, state)
    return if (state.value.enabled == enable) state.value else mode
}

/**
 * The body of the mode page: ModeDetailContent with the page's states, the wallpaper edit flow
 * (finished on resume, released when the page goes) and the delete confirmation.
 */
@Composable
private fun pageContent(
    scrollBehavior: ScrollBehavior,
    modeState: MutableState<Mode>,
    context: Context,
    onSave: (Mode) -> Boolean,
    onOpenRepeat: (Mode) -> Unit,
    onOpenDrivingDetect: (Mode) -> Unit,
    drivingBtNames: Map<String, String>,
    onOpenDrivingBluetoothPicker: (Mode) -> Unit,
    onCompoundTriggerDraftChange: (CompoundTriggerDraft?) -> Unit,
    onShowCompoundTriggerDialogChange: (Boolean) -> Unit,
    showTriggerTypePicker: MutableState<Boolean>,
    systemWallpaper: MutableState<WallpaperSet>,
    wallpaperRefreshTick: MutableIntState,
    showWallpaperRecoveryPrompt: MutableState<Boolean>,
    showWallpaperRecoveryDialog: MutableState<Boolean>,
    recovery: WallpaperEditRecovery,
    showWallpaperTipDialog: MutableState<Boolean>,
    requestedWallpaperOwner: MutableState<String?>,
    returnedWallpaperStart: MutableState<WallpaperEditRecovery?>,
    onOpenWallpaper: (Mode, String) -> Boolean,
    onOpenApps: (Mode) -> Unit,
    onOpenPausedApps: (Mode) -> Unit,
    onOpenDisplayOptions: (Mode) -> Unit,
    onOpenDeviceControl: (Mode) -> Unit,
    showTriggerSelection: MutableState<Boolean>,
    compoundTriggerDraft: CompoundTriggerDraft?,
    showStartTimePicker: MutableState<Boolean>,
    onOpenAppTriggerPicker: (Mode) -> Unit,
    onOpenWifiTriggerPicker: (Mode) -> Unit,
    onOpenBluetoothTriggerPicker: (Mode) -> Unit,
    onOpenLocationTriggerPicker: (Mode) -> Unit,
    onOpenIntentTriggerPicker: (Mode) -> Unit,
    showBatteryPicker: MutableState<Boolean>,
    showHolidayPicker: MutableState<Boolean>,
    showNfcPicker: MutableState<Boolean>,
    showCompoundTriggerDialog: Boolean,
    intentSettingsTarget: MutableState<String?>,
    showEndTimePicker: MutableState<Boolean>,
    modeToEdit: Mode?,
    showDeleteDialog: MutableState<Boolean>,
    showManualDisplayPicker: Boolean,
    showDisplayInfo: Boolean,
    displayModeName: String,
    onDelete: (Mode) -> Unit,
    showEditDialog: Boolean,
    isCreatingNewMode: Boolean,
    onDismissEdit: () -> Unit,
    onDoneEdit: (Mode) -> Boolean,
    innerPadding: PaddingValues,
) {
    // Wallpaper edit flow: page presence, an editor being prepared or open, the edit's snapshot id
    // and the set the editor was seeded with.
    val isPageActive = remember { mutableStateOf(false) }
    val isWallpaperEditorOpen = remember { mutableStateOf(false) }
    val isWallpaperEditing = remember { mutableStateOf(false) }
    val editingLockId = remember { mutableStateOf<String?>(null) }
    val originalSet = remember { mutableStateOf<WallpaperSet?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on modeState, which the caller recreates for each mode id. Switching modes therefore
    // disposes this effect, releasing any edit still owned, before the new instance starts
    // observing.
    DisposableEffect(lifecycleOwner, modeState) {
        observeLifecycle(lifecycleOwner, isPageActive, recovery, context, editingLockId, isWallpaperEditing,
            isWallpaperEditorOpen, systemWallpaper, wallpaperRefreshTick, modeState, originalSet, onSave)
    }
    // A started editor is noted so the page re-reads the current wallpaper when it comes back.
    val openWallpaperEditor: (Mode, String) -> Boolean = { mode, target ->
        onOpenWallpaper(mode, target).also { if (it) requestedWallpaperOwner.value = mode.id }
    }
    // A null target re-captures the preview. "lock" edits the lock screen, and any other target
    // edits the desktop with FLAG_SYSTEM. The second argument is not used.
    val onWallpaperChange: (String?, String?) -> Unit = { target, _ ->
        if (target == null) {
            refreshWallpaperPreview(recovery, context, isPageActive, systemWallpaper, wallpaperRefreshTick)
        } else {
            val which = if (target == "lock") WallpaperManager.FLAG_LOCK else WallpaperManager.FLAG_SYSTEM
            startWallpaperEdit(recovery, isWallpaperEditorOpen, isWallpaperEditing, context, isPageActive,
                editingLockId, modeState, originalSet, openWallpaperEditor, systemWallpaper, wallpaperRefreshTick,
                target, which)
        }
    }
    val pendingStartTime = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val showSleepReminderPicker = remember { mutableStateOf(false) }
    val showContactFilterPicker = remember { mutableStateOf(false) }
    val showInfoDialog = remember { mutableStateOf(false) }
    val showWallpaperSheet = remember { mutableStateOf(false) }
    val cropUri = remember { mutableStateOf<Uri?>(null) }
    val showWallpaperPicker = remember { mutableStateOf(false) }

    // Arguments are positional and must follow ModeDetailContent's parameter order. The trigger
    // picker lambdas ignore their draft argument and forward the current mode. Among other types,
    // only intent and music are handled, and music is added through addTrigger like any picked
    // trigger. onInfoConfirm does nothing here.
    ModeDetailContent(
        scrollBehavior, modeState, context, onSave, onOpenRepeat, onOpenDrivingDetect, drivingBtNames,
        onOpenDrivingBluetoothPicker, onCompoundTriggerDraftChange, onShowCompoundTriggerDialogChange,
        showTriggerTypePicker, showWallpaperPicker, wallpaperRefreshTick, showWallpaperRecoveryPrompt,
        showWallpaperRecoveryDialog, recovery, showWallpaperTipDialog, showWallpaperSheet, cropUri, onWallpaperChange,
        onOpenPausedApps, onOpenApps, onOpenDisplayOptions, onOpenDeviceControl, showTriggerSelection,
        compoundTriggerDraft, showStartTimePicker,
        { onOpenAppTriggerPicker(modeState.value) },
        { onOpenWifiTriggerPicker(modeState.value) },
        { onOpenLocationTriggerPicker(modeState.value) },
        { onOpenBluetoothTriggerPicker(modeState.value) },
        { type ->
            when (type) {
                "intent" -> onOpenIntentTriggerPicker(modeState.value)
                "music" -> addTrigger(compoundTriggerDraft, onCompoundTriggerDraftChange, onShowCompoundTriggerDialogChange,
                    modeState, onSave, ModeTrigger.Music)
            }
        },
        showBatteryPicker, showHolidayPicker, showNfcPicker, showCompoundTriggerDialog, pendingStartTime,
        showEndTimePicker, modeToEdit, showSleepReminderPicker, showContactFilterPicker, showInfoDialog,
        displayModeName, {}, showEditDialog, isCreatingNewMode, onDismissEdit, onDoneEdit, innerPadding,
    )

    // Delete confirmation opened by the overflow menu's delete item.
    GlassDialog(
        onDismissRequest = { showDeleteDialog.value = false },
        show = showDeleteDialog.value,
        backdrop = LocalPageBackdrop.current,
    ) {
        DeleteModeDialogBody(displayModeName, onDelete, modeState, showDeleteDialog)
    }
}

// What the ModeDetailScreen overload with initialMode reads, over the mode's trigger groups.

/** The mode's trigger groups, with the battery trigger and each group as a draft of its own. */
private class CompoundTrigger(val groups: List<ModeTriggerGroup>) {
    /**
     * Returns the first standalone battery trigger; battery triggers inside compound groups are
     * not considered. copy moves the battery group to the end. Example: [Single(Battery 20),
     * Compound, Single(Nfc)] with copy(Battery 30) becomes [Compound, Single(Nfc), Single(Battery
     * 30)].
     */
    val batteryTrigger: ModeTrigger.Battery?
        get() = groups.firstNotNullOfOrNull { ((it as? ModeTriggerGroup.Single)?.trigger as? ModeTrigger.Battery) }

    /** Replaces the standalone battery trigger, or adds one. */
    fun copy(batteryTrigger: ModeTrigger.Battery): CompoundTrigger =
        CompoundTrigger(groups.filterNot { (it as? ModeTriggerGroup.Single)?.trigger is ModeTrigger.Battery } +
            ModeTriggerGroup.Single(batteryTrigger))

    /**
     * Makes one draft per group, carrying its index. A compound group keeps itself and its
     * triggers; a single group becomes a draft with no compound and a one-trigger list. The
     * indexes match triggerGroups, so they can be passed to withoutIndependentEntry.
     */
    fun withIndependentEntries(): List<CompoundTriggerDraft> = groups.mapIndexed { index, group ->
        when (group) {
            is ModeTriggerGroup.Compound -> CompoundTriggerDraft(group, index, group.triggers)
            is ModeTriggerGroup.Single -> CompoundTriggerDraft(null, index, listOf(group.trigger))
        }
    }

    /**
     * An index outside the list removes nothing and returns an equal list of groups.
     */
    fun withoutIndependentEntry(index: Int): CompoundTrigger = CompoundTrigger(groups.filterIndexed { i, _ -> i != index })
}

/**
 * Built fresh on each read. Changes reach the mode only through Mode.copy(compoundTrigger).
 */
private val Mode.compoundTrigger: CompoundTrigger get() = CompoundTrigger(settings.triggerGroups)

private fun Mode.copy(compoundTrigger: CompoundTrigger): Mode =
    copy(settings = settings.copy(triggerGroups = compoundTrigger.groups))

private fun Mode.copy(timeTrigger: ModeTrigger.Time): Mode = withStandaloneTriggers(listOf(timeTrigger))

private fun Mode.copy(nfcTag: ModeTrigger.Nfc): Mode = withStandaloneTriggers(listOf(nfcTag))

private fun Mode.copy(holidayTrigger: ModeTrigger.Holiday): Mode = withStandaloneTriggers(listOf(holidayTrigger))

/**
 * context and variant are not used; the name comes from localizedModeName.
 */
@Composable
private fun Mode.displayName(context: Context, variant: Int): String = localizedModeName(this)

/** The trigger list of that overload with its add, edit and delete dialogs; a time trigger lasts an hour. */
@Composable
private fun ModeTriggersItem(
    mode: Mode,
    stackTitle: String,
    pickerVisible: Boolean,
    timeVisible: Boolean,
    batteryVisible: Boolean,
    nfcVisible: Boolean,
    holidayVisible: Boolean,
    editorVisible: Boolean,
    compoundDraft: CompoundTriggerDraft?,
    pendingModeUpdate: Mode?,
    onAddClick: () -> Unit,
    onPickerDismiss: () -> Unit,
    onCreateNewTrigger: () -> Unit,
    onPickerSelect: (String) -> Unit,
    onTimeDismiss: () -> Unit,
    onTimeChanged: (ModeTrigger.Time) -> Unit,
    onBatteryDismiss: () -> Unit,
    onBatteryChanged: (ModeTrigger.Battery) -> Unit,
    onNfcDismiss: () -> Unit,
    onNfcChanged: (ModeTrigger.Nfc) -> Unit,
    onHolidayDismiss: () -> Unit,
    onHolidayChanged: (ModeTrigger.Holiday) -> Unit,
    onCompoundDraftChange: (CompoundTriggerDraft?) -> Unit,
    onEditRule: (Int) -> Unit,
    onDeleteRule: (Int) -> Unit,
    onCommitDraft: () -> Unit,
    onDiscardDraft: () -> Unit,
) {
    Column {
        TriggerSectionTitle(stackTitle)
        // Each group card reports its index to onEditRule and onDeleteRule. Every group here,
        // single or compound, gets an edit action.
        mode.settings.triggerGroups.forEachIndexed { index, group ->
            TriggerGroupCard(group, onRemove = { onDeleteRule(index) }, onEdit = { onEditRule(index) })
        }
        Card(modifier = Modifier.fillMaxWidth(), insideMargin = PaddingValues(16.dp), onClick = onAddClick) {
            TriggerAddRow(stringResource(R.string.trigger_add_btn))
        }
        Card(modifier = Modifier.fillMaxWidth(), insideMargin = PaddingValues(16.dp), onClick = onCreateNewTrigger) {
            TriggerAddRow(stringResource(R.string.compound_trigger))
        }
    }
    TriggerSelectionDialog(show = pickerVisible, onDismiss = onPickerDismiss, onSelectType = onPickerSelect)
    // The time picker opens at the default start hour and minute 0, and the resulting trigger
    // spans one hour. Example: 22:15 gives 22:15 to 23:15, and 23:40 wraps to 0:40.
    TimePickerDialog(stringResource(R.string.start_time), ModeSchedule().startHour, 0, timeVisible, onTimeDismiss) { hour, minute ->
        onTimeChanged(ModeTrigger.Time(ModeSchedule(true, hour, minute, (hour + 1) % 24, minute)))
    }
    BatteryTriggerPickerDialog(20, "below", batteryVisible, onBatteryDismiss) { level, condition ->
        onBatteryChanged(ModeTrigger.Battery(level, condition))
    }
    NfcTriggerPickerDialog(nfcVisible, onNfcDismiss) { onNfcChanged(ModeTrigger.Nfc(it)) }
    HolidayTriggerPickerDialog(show = holidayVisible, onDismissRequest = onHolidayDismiss) { onHolidayChanged(ModeTrigger.Holiday(it)) }
    // The editor's add button reopens the type picker without hiding the editor. Removing a
    // trigger updates the draft by position.
    CompoundTriggerEditDialog(
        show = editorVisible,
        triggers = compoundDraft?.triggers.orEmpty(),
        onDismissRequest = onDiscardDraft,
        onConfirm = onCommitDraft,
        onRemoveTrigger = { index ->
            compoundDraft?.let { onCompoundDraftChange(it.copy(triggers = it.triggers.filterIndexed { i, _ -> i != index })) }
        },
        onAddTrigger = onAddClick,
    )
}
