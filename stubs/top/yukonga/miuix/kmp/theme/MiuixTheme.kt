// Stand-in for the miuix UI library (top.yukonga.miuix.kmp), written from this project's calls:
// the theme's colours and text styles, handed on to material3's MaterialTheme.
package top.yukonga.miuix.kmp.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.material3.darkColorScheme as materialDarkColorScheme
import androidx.compose.material3.lightColorScheme as materialLightColorScheme

@Immutable
data class Colors(
    val isDark: Boolean,
    val primary: Color,
    val onPrimary: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceContainer: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
    val onSurfaceVariantSummary: Color,
    val onSurfaceVariantActions: Color,
    val error: Color,
)

fun lightColorScheme(): Colors = Colors(
    isDark = false,
    primary = Color(0xFF3482FF),
    onPrimary = Color.White,
    background = Color(0xFFF7F7F7),
    onBackground = Color.Black,
    surface = Color(0xFFF7F7F7),
    onSurface = Color.Black,
    surfaceContainer = Color.White,
    secondaryContainer = Color(0xFFE6E6E6),
    onSecondaryContainer = Color(0xFF333333),
    onSurfaceVariantSummary = Color(0xFF8C8C8C),
    onSurfaceVariantActions = Color(0xFF666666),
    error = Color(0xFFE94634),
)

fun darkColorScheme(): Colors = Colors(
    isDark = true,
    primary = Color(0xFF277AF7),
    onPrimary = Color.White,
    background = Color.Black,
    onBackground = Color(0xFFF2F2F2),
    surface = Color.Black,
    onSurface = Color(0xFFF2F2F2),
    surfaceContainer = Color(0xFF242424),
    secondaryContainer = Color(0xFF333333),
    onSecondaryContainer = Color(0xFFCCCCCC),
    onSurfaceVariantSummary = Color(0xFF8C8C8C),
    onSurfaceVariantActions = Color(0xFFA6A6A6),
    error = Color(0xFFF0523F),
)

@Immutable
data class TextStyles(
    val main: TextStyle = TextStyle(fontSize = 17.sp),
    val title1: TextStyle = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold),
    val title2: TextStyle = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold),
    val title3: TextStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    val headline2: TextStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
    val body1: TextStyle = TextStyle(fontSize = 16.sp),
    val body2: TextStyle = TextStyle(fontSize = 14.sp),
    val button: TextStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium),
    val footnote1: TextStyle = TextStyle(fontSize = 13.sp),
)

private val LocalColors = staticCompositionLocalOf { lightColorScheme() }
private val LocalTextStyles = staticCompositionLocalOf { TextStyles() }

object MiuixTheme {
    val colorScheme: Colors
        @Composable @ReadOnlyComposable get() = LocalColors.current
    val textStyles: TextStyles
        @Composable @ReadOnlyComposable get() = LocalTextStyles.current
}

/** Serves [colors] and [textStyles] to the miuix components, and matching colours to material3. */
@Composable
fun MiuixTheme(
    colors: Colors = lightColorScheme(),
    textStyles: TextStyles = TextStyles(),
    content: @Composable () -> Unit,
) {
    // Unlike miuix, whose theme is built on Compose foundation alone and does not set up
    // material3, this stub also wraps the content in a material3 MaterialTheme. It starts from
    // material3's own light or dark scheme, as `isDark` picks, and overwrites the listed roles
    // with the miuix colours, so material3 components inside take the same look. material3's
    // `surface` gets `surfaceContainer`, not miuix `surface`.
    val base = if (colors.isDark) materialDarkColorScheme() else materialLightColorScheme()
    val material = base.copy(
        primary = colors.primary, onPrimary = colors.onPrimary, background = colors.background,
        onBackground = colors.onBackground, surface = colors.surfaceContainer, onSurface = colors.onSurface,
        surfaceContainer = colors.surfaceContainer, secondaryContainer = colors.secondaryContainer,
        onSecondaryContainer = colors.onSecondaryContainer, onSurfaceVariant = colors.onSurfaceVariantSummary,
        error = colors.error,
    )
    MaterialTheme(colorScheme = material) {
        CompositionLocalProvider(
            LocalColors provides colors,
            LocalTextStyles provides textStyles,
            LocalContentColor provides colors.onSurface,
            content = content,
        )
    }
}
