// Stand-in for the miuix UI library (top.yukonga.miuix.kmp), written from this project's calls:
// the over-scroll bounce and the haptic tick at a list's end are left out (passthrough modifiers).
package top.yukonga.miuix.kmp.utils

import androidx.compose.ui.Modifier

fun Modifier.scrollEndHaptic(): Modifier = this

fun Modifier.overScrollVertical(): Modifier = this
