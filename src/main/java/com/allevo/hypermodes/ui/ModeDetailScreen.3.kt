package com.allevo.hypermodes.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeStore
import com.allevo.hypermodes.data.WallpaperEditRecovery
import com.allevo.hypermodes.data.WallpaperSet
import com.allevo.hypermodes.data.WallpaperSnapshotBridge

// Wallpaper edit flow of the mode detail screen: recovery, capture, editor launch and resume handling.
private fun saveModeChange(onSave: (Mode) -> Boolean, currentMode: MutableState<Mode>, mode: Mode): Boolean {
    // Local state follows only a successful save. On failure the shown mode stays as it was.
    if (!onSave(mode)) return false
    currentMode.value = mode
    return true
}

private fun refreshWallpaperPreview(
    recovery: WallpaperEditRecovery, context: Context,
    isPageActive: MutableState<Boolean>, systemWallpaper: MutableState<WallpaperSet>,
    wallpaperRefreshTick: MutableIntState,
) {
    // While a recovery is pending, the system wallpaper is not the baseline, so capturing it would
    // show the wrong preview.
    if (recovery.hasPending()) return
    WallpaperSnapshotBridge.captureCurrent(context) { snapshot ->
        if (isPageActive.value && snapshot != null && !recovery.hasPending()) {
            systemWallpaper.value = snapshot
            wallpaperRefreshTick.intValue++
        }
    }
}

private fun showWallpaperRecoveryError(context: Context) {
    Toast.makeText(context, R.string.wallpaper_recovery_error, Toast.LENGTH_SHORT).show()
}

private fun recoverWallpaper(
    recovery: WallpaperEditRecovery, context: Context,
    isWallpaperEditorOpen: MutableState<Boolean>, isPageActive: MutableState<Boolean>,
    onAfterRecovered: () -> Unit,
) {
    val started = recovery.recover(
        /* restore   */ { id, onResult -> WallpaperSnapshotBridge.restoreEdit(context, id, onResult) },
        /* onFinally */ { ok ->
            isWallpaperEditorOpen.value = false
            // After dispose, neither the follow-up step nor the error toast runs.
            if (isPageActive.value) {
                if (ok) onAfterRecovered() else showWallpaperRecoveryError(context)
            }
        },
    )
    // When recovery does not start, the open flag is cleared here so the screen is not left
    // blocked.
    if (!started) isWallpaperEditorOpen.value = false
}

private fun finishWallpaperEdit(
    recovery: WallpaperEditRecovery,
    editingLockId: MutableState<String?>, originalSet: MutableState<WallpaperSet?>,
    isWallpaperEditorOpen: MutableState<Boolean>, context: Context,
    isPageActive: MutableState<Boolean>, systemWallpaper: MutableState<WallpaperSet>,
    wallpaperRefreshTick: MutableIntState,
    transactionId: String, persist: Boolean,
) {
    // Calls for a transaction the recovery does not own are ignored, so the flow can only be
    // finished through its current owner.
    if (!recovery.owns(transactionId)) return
    // Clear these before keeping or releasing, so a later resume does not treat the page as still
    // editing.
    editingLockId.value = null
    originalSet.value = null
    if (persist) {
        // Keep the edited wallpaper; no rollback runs.
        val keepResult = recovery.keepChanges(transactionId)
        // On the keep path the open flag is cleared here. On rollback it is cleared in recovery's
        // onFinally.
        isWallpaperEditorOpen.value = false
        if (keepResult) refreshWallpaperPreview(recovery, context, isPageActive, systemWallpaper, wallpaperRefreshTick)
        else showWallpaperRecoveryError(context)
    } else {
        recovery.release(transactionId)
        recoverWallpaper(recovery, context, isWallpaperEditorOpen, isPageActive) {
            refreshWallpaperPreview(recovery, context, isPageActive, systemWallpaper, wallpaperRefreshTick)
        }
    }
}

private fun captureAndOpenWallpaperEditor(
    context: Context, isWallpaperEditorOpen: MutableState<Boolean>,
    recovery: WallpaperEditRecovery, isPageActive: MutableState<Boolean>,
    editingLockId: MutableState<String?>, currentMode: MutableState<Mode>,
    originalSet: MutableState<WallpaperSet?>, openWallpaperEditor: (Mode, String) -> Boolean,
    isWallpaperEditing: MutableState<Boolean>, systemWallpaper: MutableState<WallpaperSet>,
    wallpaperRefreshTick: MutableIntState,
    lockSourceUri: String, targetHeight: Int,
) {
    // This is set before the async capture, so a second tap is rejected at the guard in
    // startWallpaperEdit.
    isWallpaperEditorOpen.value = true
    WallpaperSnapshotBridge.captureForEdit(context) { snapshot ->
        val preview = snapshot?.preview
        // Both the lock and desktop previews are required, and begin() must claim the snapshot id,
        // before anything is seeded.
        if (!isPageActive.value || snapshot == null || preview?.lock == null || preview.desktop == null ||
            !recovery.begin(snapshot.id)
        ) {
            isWallpaperEditorOpen.value = false
            if (isPageActive.value) {
                Toast.makeText(context, R.string.wallpaper_edit_error, Toast.LENGTH_SHORT).show()
            }
            return@captureForEdit
        }

        editingLockId.value = snapshot.id
        val modeWP = currentMode.value.settings.wallpaper
        // Seed the editor from the mode's own wallpaper items where they are customized;
        // otherwise seed from the captured baseline.
        val editLock = modeWP?.lock?.takeIf {
            // A lock item counts as customized by a style, an image path or a system image path. A
            // desktop item counts by its paths alone.
            !it.lockStyleJson.isNullOrEmpty() || !it.imagePath.isNullOrEmpty() || !it.sysImagePath.isNullOrEmpty()
        } ?: preview.lock
        val editDesktop = modeWP?.desktop?.takeIf {
            !it.imagePath.isNullOrEmpty() || !it.sysImagePath.isNullOrEmpty()
        } ?: preview.desktop
        val set = WallpaperSet(editLock, editDesktop)
        // The seeded set is the baseline that the resume step compares against to detect changes.
        originalSet.value = set
        WallpaperSnapshotBridge.prepareEditSet(context, set, targetHeight, snapshot.id) { preparedOk ->
            if (!recovery.owns(snapshot.id)) return@prepareEditSet
            if (preparedOk && isPageActive.value && openWallpaperEditor(currentMode.value, lockSourceUri)) {
                // The editing flag is what the next ON_RESUME uses to treat the return as the end
                // of this edit.
                isWallpaperEditing.value = true
                isWallpaperEditorOpen.value = false
            } else {
                if (isPageActive.value) {
                    Toast.makeText(context, R.string.wallpaper_edit_error, Toast.LENGTH_SHORT).show()
                }
                finishWallpaperEdit(recovery, editingLockId, originalSet, isWallpaperEditorOpen, context,
                    isPageActive, systemWallpaper, wallpaperRefreshTick, snapshot.id, persist = false)
            }
        }
    }
}

private fun startWallpaperEdit(
    recovery: WallpaperEditRecovery, isWallpaperEditorOpen: MutableState<Boolean>,
    isWallpaperEditing: MutableState<Boolean>, context: Context,
    isPageActive: MutableState<Boolean>, editingLockId: MutableState<String?>,
    currentMode: MutableState<Mode>, originalSet: MutableState<WallpaperSet?>,
    openWallpaperEditor: (Mode, String) -> Boolean, systemWallpaper: MutableState<WallpaperSet>,
    wallpaperRefreshTick: MutableIntState,
    lockSourceUri: String, targetHeight: Int,
) {
    if (isWallpaperEditorOpen.value || isWallpaperEditing.value) return
    if (recovery.hasPending()) {
        isWallpaperEditorOpen.value = true // block duplicate starts during async recovery
        recoverWallpaper(recovery, context, isWallpaperEditorOpen, isPageActive) {
            captureAndOpenWallpaperEditor(context, isWallpaperEditorOpen, recovery, isPageActive, editingLockId,
                currentMode, originalSet, openWallpaperEditor, isWallpaperEditing, systemWallpaper, wallpaperRefreshTick,
                lockSourceUri, targetHeight)
        }
        return
    }
    captureAndOpenWallpaperEditor(context, isWallpaperEditorOpen, recovery, isPageActive, editingLockId,
        currentMode, originalSet, openWallpaperEditor, isWallpaperEditing, systemWallpaper, wallpaperRefreshTick,
        lockSourceUri, targetHeight)
}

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
        // Callbacks that arrive after this point see the page inactive and skip UI updates.
        isPageActive.value = false
    }
}

private fun onLifecycleEvent(recovery: WallpaperEditRecovery, context: Context, editingLockId: MutableState<String?>, isWallpaperEditing: MutableState<Boolean>, isWallpaperEditorOpen: MutableState<Boolean>, isPageActive: MutableState<Boolean>, systemWallpaper: MutableState<WallpaperSet>, wallpaperRefreshTick: MutableIntState, currentMode: MutableState<Mode>, originalSet: MutableState<WallpaperSet?>, onSave: (Mode) -> Boolean, lifecycleOwner: LifecycleOwner, event: Lifecycle.Event) {
    if (event == Lifecycle.Event.ON_RESUME) {
        val lockId = editingLockId.value
        if (isWallpaperEditing.value && lockId != null && recovery.owns(lockId)) {
            // Back from the external editor: capture the result and save changed items into the mode.
            isWallpaperEditing.value = false
            // While the post-edit capture runs, this blocks new starts and the plain resume
            // refresh.
            isWallpaperEditorOpen.value = true
            WallpaperSnapshotBridge.capture(context, currentMode.value.id) { captured ->
                if (!recovery.owns(lockId)) return@capture
                val baseline = originalSet.value
                // A missing captured item counts as unchanged.
                val lockChanged = captured?.lock != null && lockItemChanged(baseline, captured)
                val desktopChanged = captured?.desktop != null && desktopItemChanged(baseline, captured)
                val modeUpdated = if (isPageActive.value && captured != null && (lockChanged || desktopChanged)) {
                    val oldWp = currentMode.value.settings.wallpaper
                    // An unchanged item keeps whatever the mode already stored.
                    val newLock = if (lockChanged) mergeSnapshotItem(captured.lock, oldWp?.lock) else oldWp?.lock
                    val newDesktop = if (desktopChanged) mergeSnapshotItem(captured.desktop, oldWp?.desktop) else oldWp?.desktop
                    saveModeChange(onSave, currentMode, currentMode.value.copy(
                        settings = currentMode.value.settings.copy(wallpaper = WallpaperSet(newLock, newDesktop)),
                    ))
                } else false
                // The preview counter advances only when the mode was actually saved.
                if (modeUpdated) wallpaperRefreshTick.intValue++
                val isActiveMode = ModeStore.getCurrentActiveModeId(context) == currentMode.value.id
                // The edit is kept only when the save succeeded and this mode is the one currently
                // active. Otherwise the system wallpaper is rolled back, even though the mode
                // itself may have stored the new items.
                val applySucceeded = modeUpdated && isActiveMode
                finishWallpaperEdit(recovery, editingLockId, originalSet, isWallpaperEditorOpen, context,
                    isPageActive, systemWallpaper, wallpaperRefreshTick, lockId, applySucceeded)
            }
        } else if (!isWallpaperEditorOpen.value) {
            // A resume with no edit in flight re-reads the system wallpaper, so outside changes
            // appear in the preview.
            refreshWallpaperPreview(recovery, context, isPageActive, systemWallpaper, wallpaperRefreshTick)
        }
    }
}
