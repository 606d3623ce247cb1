// Stand-in for the miuix UI library (top.yukonga.miuix.kmp), written from this project's calls:
// a rounded-rectangle background in place of the squircle.
package top.yukonga.miuix.kmp.squircle

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

fun Modifier.squircleBackground(color: Color, cornerRadius: Dp): Modifier =
    clip(RoundedCornerShape(cornerRadius)).background(color)
