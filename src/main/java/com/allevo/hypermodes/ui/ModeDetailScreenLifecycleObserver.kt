/*
 * Watches the mode detail screen's lifecycle and, on resume, rolls back a wallpaper edit that no
 * page owns. The observer class holds the screen's shared Compose state and forwards every event
 * to onModeDetailLifecycleEvent. That function acts only on ON_RESUME, only while the page is
 * present and only when no wallpaper editor is being prepared. It skips an edit this screen still
 * owns, or does nothing when no edit is pending, and otherwise calls recoverWallpaper, then
 * reports a null rectangle through onResult.
 */
package com.allevo.hypermodes.ui

import android.content.Context
import android.graphics.RectF
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.allevo.hypermodes.data.WallpaperEditRecovery

private class ModeDetailScreenLifecycleObserver(
    private val wallpaperRecovery: WallpaperEditRecovery,
    private val context: Context,
    private val isPagePresent: MutableState<Boolean>,
    private val wallpaperEditId: MutableState<String?>,
    private val isPreparingWallpaper: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val pageIndex: MutableIntState,
    private val selectedModeId: MutableState<String?>,
    private val pendingModeName: MutableState<String?>,
    private val onResult: (RectF?) -> Unit
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        onModeDetailLifecycleEvent(
            wallpaperRecovery = wallpaperRecovery,
            context = context,
            isPagePresent = isPagePresent,
            wallpaperEditId = wallpaperEditId,
            isPreparingWallpaper = isPreparingWallpaper,
            isLoading = isLoading,
            errorMessage = errorMessage,
            pageIndex = pageIndex,
            selectedModeId = selectedModeId,
            pendingModeName = pendingModeName,
            onResult = onResult,
            source = source,
            event = event
        )
    }
}

// On resume, an edit that no page owns any more (its owner left or died) is rolled back; the
// other holders are left to the page that shows them.
private fun onModeDetailLifecycleEvent(
    wallpaperRecovery: WallpaperEditRecovery,
    context: Context,
    isPagePresent: MutableState<Boolean>,
    wallpaperEditId: MutableState<String?>,
    isPreparingWallpaper: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    pageIndex: MutableIntState,
    selectedModeId: MutableState<String?>,
    pendingModeName: MutableState<String?>,
    onResult: (RectF?) -> Unit,
    source: LifecycleOwner,
    event: Lifecycle.Event,
) {
    // For example, a resume while isPreparingWallpaper is true returns here, so the edit being
    // prepared is never rolled back by this path.
    if (event != Lifecycle.Event.ON_RESUME || !isPagePresent.value || isPreparingWallpaper.value) return
    // A null id counts as not owned, since null == true is false; the screen then falls through to
    // recovery only if some edit is pending.
    if (wallpaperEditId.value?.let(wallpaperRecovery::owns) == true || !wallpaperRecovery.hasPending()) return
    // The trailing lambda is the onAfterRecovered callback, so onResult(null) runs only after
    // recovery completes.
    recoverWallpaper(wallpaperRecovery, context, isPreparingWallpaper, isPagePresent) { onResult(null) }
}
