/*
 * Tears down the mode detail screen when its effect leaves composition: it marks the page absent,
 * detaches the lifecycle observer and, if the screen still owns a wallpaper edit, releases it and
 * rolls it back through recoverWallpaper while the host is resumed.
 */
package com.allevo.hypermodes.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.allevo.hypermodes.data.WallpaperEditRecovery

private class ModeDetailScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val wallpaperRecovery: WallpaperEditRecovery,
    private val isPagePresent: MutableState<Boolean>,
    private val wallpaperEditId: MutableState<String?>,
    private val context: Context,
    private val isPreparingWallpaper: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared first, so recoverWallpaper below is handed this flag as isPageActive already set
        // to false.
        isPagePresent.value = false
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Only release an edit that this screen still owns
        val id = wallpaperEditId.value
            ?.takeIf { recoveryId -> wallpaperRecovery.owns(recoveryId) }
        if (id != null) {
            wallpaperRecovery.release(id)
            // Below RESUMED no rollback runs here; a later ON_RESUME seen by
            // onModeDetailLifecycleEvent can roll back a pending edit that no page owns.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                recoverWallpaper(
                    recovery = wallpaperRecovery,
                    context = context,
                    isWallpaperEditorOpen = isPreparingWallpaper,
                    isPageActive = isPagePresent,
                    onAfterRecovered = EmptyAction
                )
            }
        }
    }
}
