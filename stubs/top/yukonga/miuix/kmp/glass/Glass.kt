// Stand-in for the miuix UI library (top.yukonga.miuix.kmp), written from this project's calls:
// the "glass" components as plain material3 / foundation equivalents (no blur; backdrops are ignored).
package top.yukonga.miuix.kmp.glass

import top.yukonga.miuix.kmp.basic.LocalIconButton

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.blur.Backdrop
import top.yukonga.miuix.kmp.material.GlassColorLayer
import top.yukonga.miuix.kmp.material.GlassMaterial
import top.yukonga.miuix.kmp.material.GlassShape
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** Translucent fill standing in for frosted glass. */
@Composable
private fun glassFill(): Color = MiuixTheme.colorScheme.surfaceContainer.copy(alpha = 0.92f)

// ---- top app bar -------------------------------------------------------------------------

object GlassTopAppBarDefaults {
    val buttonSize: Dp = 40.dp

    // blurRadius is fixed at 0 dp, so nothing would blur even where this material is applied.
    @Composable
    fun buttonMaterial(): GlassMaterial =
        GlassMaterial(blurRadius = 0.dp, tint = GlassColorLayer(MiuixTheme.colorScheme.primary))

    /** The fill colour of a floating button. */
    @Composable
    fun buttonFill(): Color = MiuixTheme.colorScheme.primary
}

/**
 * A bar with [navigationIcon], [title] and [actions]. The two blur flags are both accepted (callers
 * spell them either way) and change nothing; the bar does not collapse with [scrollBehavior].
 */
@Composable
fun GlassTopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    backdrop: Backdrop? = null,
    scrollBehavior: ScrollBehavior? = null,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    blurEnabled: Boolean = true,
    enableBlur: Boolean = blurEnabled,
    defaultWindowInsetsPadding: Boolean = true,
) {
    // backdrop and scrollBehavior are ignored; the bar is a 94% opaque surface fill with no blur
    // behind it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(MiuixTheme.colorScheme.surface.copy(alpha = 0.94f))
            .then(if (defaultWindowInsetsPadding) Modifier.statusBarsPadding() else Modifier)
            .height(64.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        navigationIcon()
        Text(
            text = title,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            maxLines = 1,
            style = MiuixTheme.textStyles.title3,
        )
        actions()
    }
}

// ---- buttons -----------------------------------------------------------------------------

@Composable
fun GlassIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backdrop: Backdrop? = null,
    size: Dp = GlassTopAppBarDefaults.buttonSize,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // backdrop is ignored: the circle is filled with glassFill, a 92% opaque surfaceContainer,
    // instead of a blur of what lies behind.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(glassFill())
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        CompositionLocalProvider(
            LocalContentColor provides MiuixTheme.colorScheme.onSurface,
            LocalIconButton provides true,
            content = content,
        )
    }
}

@Composable
fun GlassFloatingActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backdrop: Backdrop? = null,
    material: GlassMaterial? = null,
    fillStyle: Color = MiuixTheme.colorScheme.primary,
    content: @Composable () -> Unit,
) {
    // backdrop and material are ignored; the button is a plain material3 FloatingActionButton
    // filled with fillStyle.
    FloatingActionButton(
        onClick = onClick,
        modifier = modifier,
        shape = CircleShape,
        containerColor = fillStyle,
        contentColor = MiuixTheme.colorScheme.onPrimary,
    ) {
        CompositionLocalProvider(LocalIconButton provides true, content = content)
    }
}

enum class GlassDialogButtonRole { Normal, Destructive }

@Immutable
data class GlassDialogButtonColors(
    val backgroundColor: Color,
    val pressedBackgroundColor: Color,
    val textColor: Color,
    val disabledTextColor: Color = textColor.copy(alpha = 0.4f),
)

object GlassDialogButtonDefaults {
    @Composable
    fun buttonColors(role: GlassDialogButtonRole = GlassDialogButtonRole.Normal): GlassDialogButtonColors {
        val c = MiuixTheme.colorScheme
        return GlassDialogButtonColors(
            backgroundColor = c.secondaryContainer,
            pressedBackgroundColor = c.secondaryContainer.copy(alpha = 0.6f),
            textColor = if (role == GlassDialogButtonRole.Destructive) c.error else c.onSecondaryContainer,
        )
    }
}

/** A rounded button laying its content out in a row, coloured by [colors]. */
@Composable
fun GlassDialogButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    role: GlassDialogButtonRole = GlassDialogButtonRole.Normal,
    colors: GlassDialogButtonColors = GlassDialogButtonDefaults.buttonColors(role),
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    content: @Composable RowScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (pressed) colors.pressedBackgroundColor else colors.backgroundColor)
            .clickable(interaction, null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(contentPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(
            LocalContentColor provides if (enabled) colors.textColor else colors.disabledTextColor,
        ) { content() }
    }
}

/** A translucent rounded fill in place of the blurred glass panel. */
fun Modifier.glassPanel(
    backdrop: Backdrop,
    shape: GlassShape,
    material: GlassMaterial,
    shadow: Dp? = null,
    interactive: Boolean = false,
): Modifier = (if (shadow != null) shadow(shadow, shape.shape) else this)
    .clip(shape.shape)
    .background(material.tint.color)

// ---- navigation bar ----------------------------------------------------------------------

@Immutable
data class GlassNavigationItem(val icon: ImageVector, val label: String)

object GlassNavigationBarDefaults {
    val Height: Dp = 64.dp
}

/** A pill of [items] (the selected one in the primary colour) followed by the [content] slot. */
@Composable
fun GlassNavigationBar(
    items: List<GlassNavigationItem>,
    selectedIndex: Int,
    onClick: (Int) -> Unit,
    backdrop: Backdrop? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = {},
) {
    // backdrop is ignored; the pill is filled with glassFill rather than blurred content.
    Row(
        modifier = modifier.navigationBarsPadding().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier
                .weight(1f)
                .height(GlassNavigationBarDefaults.Height)
                .clip(RoundedCornerShape(50))
                .background(glassFill()),
        ) {
            items.forEachIndexed { index, item ->
                val selected = index == selectedIndex
                val color = if (selected) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.onSurfaceVariantSummary
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .semantics { this.selected = selected }
                        .clickable(role = Role.Tab) { onClick(index) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Icon(item.icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = color)
                    Text(item.label, color = color, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        content()
    }
}

// ---- dialog and bottom sheet -------------------------------------------------------------

/** A dialog window shown while [show]; renders nothing otherwise. */
@Composable
fun GlassDialog(
    onDismissRequest: () -> Unit,
    show: Boolean,
    backdrop: Backdrop? = null,
    modifier: Modifier = Modifier,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // backdrop is ignored; the dialog draws an opaque surfaceContainer panel.
    if (!show) return
    Dialog(onDismissRequest = onDismissRequest) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(MiuixTheme.colorScheme.surfaceContainer)
                .padding(24.dp),
        ) {
            CompositionLocalProvider(LocalContentColor provides MiuixTheme.colorScheme.onSurface) {
                if (title != null) {
                    Text(
                        title,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        style = MiuixTheme.textStyles.title3,
                    )
                }
                content()
            }
        }
    }
}

/**
 * A modal bottom sheet shown while [show] (callers also spell it [isShow]); renders nothing otherwise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GlassBottomSheet(
    onDismissRequest: () -> Unit,
    show: Boolean = false,
    isShow: Boolean = show,
    backdrop: Backdrop? = null,
    modifier: Modifier = Modifier,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!isShow) return
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MiuixTheme.colorScheme.surfaceContainer,
        contentColor = MiuixTheme.colorScheme.onSurface,
    ) {
        Column(Modifier.padding(horizontal = 24.dp)) {
            if (title != null) {
                Text(
                    title,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    style = MiuixTheme.textStyles.title3,
                )
            }
            content()
        }
    }
}

// ---- text field and dropdown -------------------------------------------------------------

/**
 * A rounded text field over [state]. [label] shows above the text, or as a placeholder inside the
 * empty field when [useLabelAsPlaceholder].
 */
@Composable
fun GlassTextField(
    state: TextFieldState,
    modifier: Modifier = Modifier,
    label: String = "",
    useLabelAsPlaceholder: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    onKeyboardAction: KeyboardActionHandler? = null,
    lineLimits: TextFieldLineLimits = TextFieldLineLimits.Default,
) {
    val colors = MiuixTheme.colorScheme
    Column(modifier) {
        if (label.isNotEmpty() && !useLabelAsPlaceholder) {
            Text(label, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                color = colors.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2)
        }
        BasicTextField(
            state = state,
            modifier = Modifier.fillMaxWidth(),
            textStyle = MiuixTheme.textStyles.main.copy(color = colors.onSurface),
            keyboardOptions = keyboardOptions,
            onKeyboardAction = onKeyboardAction,
            lineLimits = lineLimits,
            cursorBrush = SolidColor(colors.primary),
            decorator = TextFieldDecorator { innerTextField ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(colors.secondaryContainer)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                ) {
                    if (useLabelAsPlaceholder && state.text.isEmpty()) {
                        Text(label, color = colors.onSurfaceVariantSummary)
                    }
                    innerTextField()
                }
            },
        )
    }
}

/** A row showing [title] and the selected item; tapping it opens a menu of [items]. */
@Composable
fun GlassDropdownPreference(
    title: String,
    items: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    backdrop: Backdrop? = null,
    enabled: Boolean = true,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled && items.isNotEmpty(), role = Role.DropdownList) { expanded = true }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, modifier = Modifier.weight(1f).padding(end = 8.dp), style = MiuixTheme.textStyles.body1)
            Text(
                items.getOrNull(selectedIndex) ?: "",
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                style = MiuixTheme.textStyles.body2,
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = MiuixTheme.colorScheme.surfaceContainer,
        ) {
            items.forEachIndexed { index, item ->
                DropdownMenuItem(
                    text = {
                        Text(item, color = if (index == selectedIndex) MiuixTheme.colorScheme.primary else Color.Unspecified)
                    },
                    onClick = {
                        expanded = false
                        onSelectedIndexChange(index)
                    },
                )
            }
        }
    }
}

// ---- anchored popup ----------------------------------------------------------------------

/** Where a popup opens: the window bounds of the element marked with [glassPopupAnchor]. */
@Stable
class GlassPopupAnchor {
    internal var bounds by mutableStateOf(IntRect.Zero)
}

@Composable
fun rememberGlassPopupAnchor(): GlassPopupAnchor = remember { GlassPopupAnchor() }

/** Marks the element a [GlassTransformPopup] with this [anchor] opens from. */
fun Modifier.glassPopupAnchor(anchor: GlassPopupAnchor, cornerRadius: Dp, enabled: Boolean = true): Modifier =
    if (!enabled) this else onGloballyPositioned { anchor.bounds = it.boundsInWindow().roundToIntRect() }

/** Would let the popup morph out of this content; a passthrough here. */
fun Modifier.glassPopupAnchorContent(anchor: GlassPopupAnchor): Modifier = this

/**
 * A menu shown while [show], placed under the [anchor] and aligned to its end edge. [anchorContent]
 * (the anchor's glyph, which the real popup morphs from) is not drawn.
 */
@Composable
fun GlassTransformPopup(
    show: Boolean,
    onDismiss: () -> Unit,
    anchor: GlassPopupAnchor,
    backdrop: Backdrop? = null,
    anchorContent: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!show) return
    val positionProvider = remember(anchor) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                val a = anchor.bounds
                val x = if (layoutDirection == LayoutDirection.Ltr) a.right - popupContentSize.width else a.left
                val maxX = (windowSize.width - popupContentSize.width).coerceAtLeast(0)
                val maxY = (windowSize.height - popupContentSize.height).coerceAtLeast(0)
                return IntOffset(x.coerceIn(0, maxX), a.bottom.coerceIn(0, maxY))
            }
        }
    }
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier
                .widthIn(min = 160.dp)
                .shadow(8.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(MiuixTheme.colorScheme.surfaceContainer)
                .padding(vertical = 8.dp),
        ) {
            CompositionLocalProvider(LocalContentColor provides MiuixTheme.colorScheme.onSurface) { content() }
        }
    }
}

@Composable
fun GlassPopupItem(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier
            .widthIn(min = 160.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        style = MiuixTheme.textStyles.body1,
    )
}
