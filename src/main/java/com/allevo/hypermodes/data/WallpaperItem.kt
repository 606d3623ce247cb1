/*
 * Serializable wallpaper settings whose which flags default to both the lock and system screens.
 */
package com.allevo.hypermodes.data

import android.app.WallpaperManager
import kotlinx.serialization.Serializable

@Serializable
data class WallpaperItem(
    val imagePath: String? = null,
    val sysImagePath: String? = null,
    val sysSubjectMaskPath: String? = null,
    val lockscreenJson: String? = null,
    val templateEditorJson: String? = null,
    val subjectMaskPath: String? = null,
    val scrollEnabled: Boolean? = null,
    val effectType: Int? = null,
    val which: Int = WallpaperManager.FLAG_LOCK or WallpaperManager.FLAG_SYSTEM
) {
    /**
     * Prefers lockscreenJson and falls back to templateEditorJson; blank strings count as absent,
     * so two blanks give null.
     */
    internal val lockStyleJson: String?
        get() = lockscreenJson?.takeIf { it.isNotBlank() }
            ?: templateEditorJson?.takeIf { it.isNotBlank() }
}
