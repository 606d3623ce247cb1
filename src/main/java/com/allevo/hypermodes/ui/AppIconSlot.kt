/*
 * Draws an app's icon as a 32dp image, or draws nothing when the entry has no icon.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AppIconSlot(app: AiKeyActionPickerActivity.AppEntry) {
    val icon = app.icon
    if (icon != null) {
        // Size is applied before padding, so the 10dp end gap sits inside the 32dp box and the
        // image itself gets 22dp of width.
        Image(
            bitmap = icon,
            contentDescription = null,
            modifier = Modifier.size(32.dp).padding(end = 10.dp),
        )
    }
}
