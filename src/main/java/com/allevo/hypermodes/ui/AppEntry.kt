/*
 * Holds one app's package name, display label and an optional bitmap icon.
 */
package com.allevo.hypermodes.ui

import androidx.compose.ui.graphics.ImageBitmap

data class AppEntry(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?
)
