/*
 * Hosts an Android View lock-screen preview inside Compose. OfficialTemplatePreview builds the
 * view from the layout JSON, wallpaper, mask path and target pixel size. An empty FrameLayout is
 * shown when no view is built.
 */
package com.allevo.hypermodes.ui.components

import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun OfficialLockPreview(
    lockscreenJson: String?, wallpaper: Bitmap?, subjectMaskPath: String?,
    targetWidthPx: Int, targetHeightPx: Int, onLoadResult: (View?) -> Unit, modifier: Modifier = Modifier,
) {
    // The factory runs only when the view is first created, and there is no update block, so later
    // argument changes do not rebuild the preview.
    AndroidView(
        factory = { ctx ->
            // The result is reported even when no container could be built
            OfficialTemplatePreview.createClockContainer(ctx, lockscreenJson, wallpaper, subjectMaskPath, targetWidthPx, targetHeightPx)
                .also { onLoadResult(it) }
                ?: FrameLayout(ctx)
        },
        modifier = modifier,
    )
}
