// Stand-in for the miuix UI library (top.yukonga.miuix.kmp), written from this project's calls:
// backdrops record nothing and blur nothing; glass surfaces draw plain translucent fills instead.
package top.yukonga.miuix.kmp.blur

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** What a glass surface would sample behind itself. */
interface Backdrop {
    val backgroundColor: Color
}

class LayerBackdrop(override val backgroundColor: Color) : Backdrop

@Composable
fun rememberLayerBackdrop(backgroundColor: Color = Color.Transparent): LayerBackdrop =
    remember(backgroundColor) { LayerBackdrop(backgroundColor) }

/** Would record this subtree into [backdrop]; a passthrough here. */
fun Modifier.layerBackdrop(backdrop: Backdrop): Modifier = this
