package com.allevo.hypermodes.controlcenter

import android.view.View

/**
 * A recycled native row shows the Focus content: the native row's own visuals (background,
 * foreground, fading, selection) are cleared so they don't show through.
 */
internal object FocusNativeRowVisualCleaner {
    fun clear(itemView: View, classLoader: ClassLoader): Boolean {
        itemView.background = null
        itemView.foreground = null
        itemView.alpha = 1f
        itemView.isSelected = false
        itemView.isActivated = false
        return true
    }
}
