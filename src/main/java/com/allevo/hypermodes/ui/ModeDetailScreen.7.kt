package com.allevo.hypermodes.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeTriggerGroup
import com.allevo.hypermodes.data.WallpaperEditRecovery
import com.allevo.hypermodes.data.WallpaperSet
import com.allevo.hypermodes.ui.components.WallpaperOverviewCard
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator

@Composable
private fun LazyItemScope.WallpaperItem(
    wallpaperGenerating: MutableState<Boolean>,
    settingWallpaper: MutableState<String?>,
    wallpaperRecovery: WallpaperEditRecovery,
    context: Context,
    editingWallpaper: MutableState<Boolean>,
    editingDesktopWallpaper: MutableState<Boolean>,
    modeState: MutableState<Mode>,
    expandedCategoryState: MutableState<TriggerCategory?>,
    onWallpaperChanged: (String, WallpaperSet?) -> Unit,
    wallpaperState: MutableState<WallpaperSet>,
    previewVersionState: MutableIntState,
    onModeChange: (Mode) -> Boolean,
) {
    val mode = readMode(modeState)
    val wallpaper = mode.settings.wallpaper
    val currentWallpaper = readWallpaper(wallpaperState)
    val previewVersion = readPreviewVersion(previewVersionState)
    val editWallpaper = { target: String, pendingOpenStep: Int ->
        startWallpaperEdit(
            wallpaperRecovery,
            wallpaperGenerating,
            settingWallpaper,
            context,
            editingWallpaper,
            editingDesktopWallpaper,
            modeState,
            expandedCategoryState,
            onWallpaperChanged,
            wallpaperState,
            previewVersionState,
            target,
            pendingOpenStep,
        )
    }
    // Clears the cached preview and saves the mode, then bumps previewVersion so
    // WallpaperOverviewCard gets a new value, before regenerating the preview.
    val refreshWallpaper = {
        val clearedPreviewModeChange = readMode(modeState).copy(
            settings = readMode(modeState).settings.copy(wallpaperPreviewCache = null),
        )
        saveModeChange(onModeChange, modeState, clearedPreviewModeChange)
        writePreviewVersion(previewVersionState, readPreviewVersion(previewVersionState) + 1)
        refreshWallpaperPreview(
            wallpaperRecovery,
            context,
            editingWallpaper,
            wallpaperState,
            previewVersionState,
        )
    }

    Box {
        WallpaperOverviewCard(
            wallpaper = wallpaper,
            previewWallpaper = currentWallpaper,
            previewVersion = previewVersion,
            onEditLockScreen = { editWallpaper("lock", 2) },
            onEditDesktop = { editWallpaper("desktop", 1) },
            onRefreshPreview = refreshWallpaper,
            modifier = Modifier,
        )
        // While generation runs, a dimmed overlay with a spinner covers the card.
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
    // Removing an id that is not present leaves drivingTargetDevices unchanged, but the change is
    // still saved.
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
    // Reads the mode when called, so the callback gets the latest state rather than the one
    // captured at composition.
    onMode(readMode(modeState))
}

// Opens the compound trigger editor for the group at the given position.
private fun openCompoundTriggerDraft(
    onDraft: (CompoundTriggerDraft) -> Unit,
    group: ModeTriggerGroup,
    index: Int,
    onEditorVisible: (Boolean) -> Unit,
) {
    // The group must be Compound; any other subtype throws ClassCastException here.
    val compound = group as ModeTriggerGroup.Compound
    // The draft is handed over before the editor is made visible.
    onDraft(CompoundTriggerDraft(compound, index, compound.triggers))
    onEditorVisible(true)
}
