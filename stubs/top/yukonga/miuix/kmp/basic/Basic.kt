// Stand-in for the miuix UI library (top.yukonga.miuix.kmp), written from this project's calls:
// the basic components, each handing its work to the material3 / foundation counterpart.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.size
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.symbol.placeholderVectors
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme
import androidx.compose.material3.CircularProgressIndicator as MaterialCircularProgressIndicator
import androidx.compose.material3.HorizontalDivider as MaterialHorizontalDivider
import androidx.compose.material3.Icon as MaterialIcon
import androidx.compose.material3.IconButton as MaterialIconButton
import androidx.compose.material3.RadioButton as MaterialRadioButton
import androidx.compose.material3.Scaffold as MaterialScaffold
import androidx.compose.material3.Switch as MaterialSwitch
import androidx.compose.material3.Text as MaterialText
import androidx.compose.material3.TextButton as MaterialTextButton

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    style: TextStyle = MiuixTheme.textStyles.main,
) {
    MaterialText(
        text = text,
        modifier = modifier,
        color = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } },
        fontSize = fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        maxLines = maxLines,
        overflow = overflow,
        style = style,
    )
}

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // Every other case is a plain material Icon, which is all miuix's Icon ever draws; the
    // labelled column below exists only in this stub.
    if (contentDescription == null || !LocalIconButton.current || imageVector !in placeholderVectors) {
        return MaterialIcon(imageVector, contentDescription, modifier, tint)
    }
    // A button that shows only placeholder art also shows its word under the shape.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        MaterialIcon(imageVector, contentDescription, Modifier.size(18.dp), tint)
        MaterialText(contentDescription, Modifier.clearAndSetSemantics {}, color = tint, fontSize = 9.sp, maxLines = 1)
    }
}

/** True inside an icon-only button of this stand-in. */
val LocalIconButton = staticCompositionLocalOf { false }

@Composable
fun Icon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = MaterialIcon(painter, contentDescription, modifier, tint)

/**
 * A rounded card; its content stacks in a column inside [insideMargin]. The whole card, corners
 * included, takes clicks (the clip applies to the content only), and a press darkens it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Card(
    modifier: Modifier = Modifier,
    insideMargin: PaddingValues = PaddingValues(0.dp),
    onClick: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val colors = MiuixTheme.colorScheme
    val clickable = if (onClick != null || onLongPress != null) {
        Modifier.combinedClickable(interaction, null, onLongClick = onLongPress, onClick = { onClick?.invoke() })
    } else {
        Modifier
    }
    Column(
        modifier = modifier
            .background(if (pressed) colors.onSurface.copy(alpha = 0.06f).compositeOver(colors.surfaceContainer) else colors.surfaceContainer, shape)
            .then(clickable)
            .clip(shape)
            .padding(insideMargin),
        content = content,
    )
}

@Composable
fun SmallTitle(
    text: String,
    modifier: Modifier = Modifier,
    insideMargin: PaddingValues = PaddingValues(28.dp, 8.dp),
) {
    Text(
        text = text,
        modifier = modifier.padding(insideMargin),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        fontWeight = FontWeight.Medium,
        style = MiuixTheme.textStyles.body2,
    )
}

@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    MaterialTextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.textButtonColors(
            containerColor = MiuixTheme.colorScheme.secondaryContainer,
            contentColor = MiuixTheme.colorScheme.onSecondaryContainer,
        ),
    ) {
        Text(text, style = MiuixTheme.textStyles.button)
    }
}

@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) = MaterialIconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
    CompositionLocalProvider(LocalIconButton provides true, content = content)
}

@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = MaterialSwitch(checked = checked, onCheckedChange = onCheckedChange, modifier = modifier, enabled = enabled)

@Composable
fun RadioButton(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = MaterialRadioButton(selected = selected, onClick = onClick, modifier = modifier, enabled = enabled)

@Composable
fun HorizontalDivider(modifier: Modifier = Modifier) =
    MaterialHorizontalDivider(modifier = modifier, color = MiuixTheme.colorScheme.onSurfaceVariantSummary.copy(alpha = 0.2f))

@Composable
fun CircularProgressIndicator(modifier: Modifier = Modifier) =
    MaterialCircularProgressIndicator(modifier = modifier, color = MiuixTheme.colorScheme.primary)

/** Page frame: bars and FAB around [content], which receives the bars' padding; content children stack. */
@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    containerColor: Color = MiuixTheme.colorScheme.surface,
    content: @Composable (PaddingValues) -> Unit,
) {
    MaterialScaffold(
        modifier = modifier,
        topBar = topBar,
        bottomBar = bottomBar,
        floatingActionButton = floatingActionButton,
        containerColor = containerColor,
        contentColor = MiuixTheme.colorScheme.onSurface,
        content = content,
    )
}

/** Collapsing-title state of a top bar; the stand-in's bar does not collapse. */
@Stable
interface ScrollBehavior {
    val nestedScrollConnection: NestedScrollConnection
}

@Composable
fun MiuixScrollBehavior(): ScrollBehavior = remember {
    object : ScrollBehavior {
        /**
         * This connection consumes no scroll, so nested scrolling passes by untouched, whereas
         * miuix's scroll behavior uses it to collapse the top bar's large title.
         */
        override val nestedScrollConnection: NestedScrollConnection = object : NestedScrollConnection {}
    }
}

/** A search field with [content] below it while [expanded]. */
@Composable
fun SearchBar(
    inputField: @Composable () -> Unit,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier) {
        inputField()
        if (expanded) content()
    }
}

@Composable
fun InputField(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
) {
    // expanded and onExpandedChange are never read here, so focusing the field does not expand the
    // SearchBar, unlike miuix's InputField, which reports expansion when it gains focus.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(label, color = MiuixTheme.colorScheme.onSurfaceVariantSummary) },
        singleLine = true,
        shape = RoundedCornerShape(50),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch(query) }),
    )
}
