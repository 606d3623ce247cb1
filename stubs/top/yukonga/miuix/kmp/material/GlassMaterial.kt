// Stand-in for the miuix UI library (top.yukonga.miuix.kmp), written from this project's calls:
// the glass look as plain values (corner radius, tint colour); no blur is drawn.
package top.yukonga.miuix.kmp.material

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class GlassColorBlendMode { SrcOver }

@Immutable
data class GlassColorLayer(val color: Color, val blendMode: GlassColorBlendMode = GlassColorBlendMode.SrcOver)

@Immutable
data class GlassMaterial(val blurRadius: Dp = 0.dp, val tint: GlassColorLayer)

@Immutable
data class GlassShape(val cornerRadius: Dp) {
    val shape: Shape get() = RoundedCornerShape(cornerRadius)
}
