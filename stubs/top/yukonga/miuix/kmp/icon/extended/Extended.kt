// Stand-in for the miuix UI library (top.yukonga.miuix.kmp), written from this project's calls:
// placeholder glyphs (solid shapes), see symbol.placeholderImageVector.
package top.yukonga.miuix.kmp.icon.extended

import androidx.compose.ui.graphics.vector.ImageVector
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.symbol.placeholderImageVector

private val close = placeholderImageVector("Close", 200 + 2 * 6 + 3)
private val delete = placeholderImageVector("Delete", 200 + 1 * 6 + 1)

val MiuixIcons.Close: ImageVector get() = close
val MiuixIcons.Delete: ImageVector get() = delete
