/*
 * Rasterizes a Drawable into a square ARGB_8888 Compose ImageBitmap, size pixels a side (96 by
 * default).
 */
package com.allevo.hypermodes.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal fun Drawable.toImageBitmap(size: Int = 96): ImageBitmap {
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // This changes the receiver's own bounds, which stay at size by size after the call.
    setBounds(0, 0, size, size)
    draw(canvas)
    return bitmap.asImageBitmap()
}
