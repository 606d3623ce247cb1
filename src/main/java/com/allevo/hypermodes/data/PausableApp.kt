/*
 * Package name, label, optional icon and a paused flag that defaults to false.
 */
package com.allevo.hypermodes.data

import android.graphics.drawable.Drawable

data class PausableApp(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    val isPaused: Boolean = false
)
