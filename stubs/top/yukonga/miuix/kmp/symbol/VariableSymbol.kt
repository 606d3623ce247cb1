// Stand-in for the miuix UI library (top.yukonga.miuix.kmp), written from this project's calls:
// each symbol is a placeholder glyph, one solid shape per symbol, told apart by its shape.
package top.yukonga.miuix.kmp.symbol

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** A named symbol; [index] picks its placeholder shape. */
@Immutable
data class VariableSymbol(val name: String, val index: Int)

private val vectors = ConcurrentHashMap<VariableSymbol, ImageVector>()

/** Every placeholder glyph made, so that a button showing one alone can add its word. */
val placeholderVectors: MutableSet<ImageVector> = ConcurrentHashMap.newKeySet()

/**
 * Placeholder glyph for [index]: a regular polygon of 3 to 8 corners, drawn solid, with a hole,
 * or as a star, turned a little further for each further group of 18 indices.
 */
fun placeholderImageVector(name: String, index: Int): ImageVector {
    val corners = 3 + index % 6
    val style = index / 6 % 3
    val turn = (index / 18) * PI / (corners * 4)
    val path = PathBuilder()
    fun polygon(points: Int, radius: (Int) -> Float, start: Double) {
        for (i in 0 until points) {
            val a = start + 2 * PI * i / points
            val x = 12f + radius(i) * cos(a).toFloat()
            val y = 12f + radius(i) * sin(a).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
    }
    val start = -PI / 2 + turn
    when (style) {
        0 -> polygon(corners, { 10f }, start)
        1 -> {
            polygon(corners, { 10f }, start)
            polygon(24, { 4.5f }, 0.0)
        }
        else -> polygon(corners * 2, { if (it % 2 == 0) 10.5f else 5f }, start)
    }
    return ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(path.nodes, pathFillType = PathFillType.EvenOdd, fill = SolidColor(Color.Black))
        .build().also { placeholderVectors += it }
}

/** Not composable: callers build navigation items inside remember { }. */
fun VariableSymbol.toImageVector(): ImageVector =
    vectors.getOrPut(this) { placeholderImageVector(name, index) }

/** Draws a symbol; hands the drawing to a vector painter. */
class VariableSymbolPainter(private val delegate: Painter) : Painter() {
    private var alpha = 1f
    private var colorFilter: ColorFilter? = null
    override val intrinsicSize: Size get() = delegate.intrinsicSize
    override fun applyAlpha(alpha: Float): Boolean {
        this.alpha = alpha
        return true
    }
    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
        this.colorFilter = colorFilter
        return true
    }
    override fun DrawScope.onDraw() {
        with(delegate) { draw(size, alpha, colorFilter) }
    }
}

@Composable
fun rememberSymbolPainter(symbol: VariableSymbol): VariableSymbolPainter {
    val vector = rememberVectorPainter(symbol.toImageVector())
    return remember(vector) { VariableSymbolPainter(vector) }
}
