/*
 * Builds two glass-styled Compose elements on the miuix library: an action button and a modifier
 * for inline controls. The button assembles one modifier chain (optional full width, optional
 * selected semantics, optional blurred panel over a backdrop, then a faint gradient border). It
 * passes that chain, with adjusted colors, to GlassDialogButton, which draws an optional icon
 * before centered text. The inline modifier clips, fills and borders a 12dp rounded shape, and
 * brightens the fill and border when selected.
 */
package com.allevo.hypermodes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.ui.ActionButtonStyle
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.blur.Backdrop
import top.yukonga.miuix.kmp.glass.GlassDialogButton
import top.yukonga.miuix.kmp.glass.GlassDialogButtonDefaults
import top.yukonga.miuix.kmp.glass.GlassDialogButtonRole
import top.yukonga.miuix.kmp.glass.glassPanel
import top.yukonga.miuix.kmp.material.GlassColorBlendMode
import top.yukonga.miuix.kmp.material.GlassColorLayer
import top.yukonga.miuix.kmp.material.GlassMaterial
import top.yukonga.miuix.kmp.material.GlassShape
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun GlassActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean? = null,
    destructive: Boolean = false,
    backdrop: Backdrop? = null,
    icon: Painter? = null,
    style: ActionButtonStyle = ActionButtonStyle.Normal,
    fillWidth: Boolean = false,
) {
    val colors = MiuixTheme.colorScheme
    // The destructive flag picks the role once, and the same role feeds both the default colors
    // and the button itself.
    val role = if (destructive) {
        GlassDialogButtonRole.Destructive
    } else {
        GlassDialogButtonRole.Normal
    }
    val buttonColors = GlassDialogButtonDefaults.buttonColors(role)
    // The caller's modifier comes first, so its constraints wrap the whole chain. Each optional
    // step adds the empty Modifier when its condition is off, which leaves the chain unchanged.
    val buttonModifier = modifier
        .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
        .then(
            if (active == null) {
                Modifier
            } else {
                // A null active means the button is not a toggle and exposes no selected state.
                // True or false are reported to accessibility as selected or not selected.
                Modifier.semantics { selected = active }
            }
        )
        .then(
            if (backdrop == null) {
                Modifier
            } else {
                // The panel is added only when there is a backdrop to blur. Its 16dp shape matches
                // the border's 16dp corners, and its tint is the surface color at 78% alpha,
                // blended SrcOver.
                Modifier.glassPanel(
                    backdrop = backdrop,
                    shape = GlassShape(16.dp),
                    material = GlassMaterial(
                        blurRadius = 14.dp,
                        tint = GlassColorLayer(colors.surface.copy(alpha = 0.78f), GlassColorBlendMode.SrcOver)
                    ),
                    shadow = null,
                    interactive = false
                )
            }
        )
        .border(
            width = 1.dp,
            brush = Brush.verticalGradient(
                listOf(
                    colors.onSurface.copy(alpha = 0.14f),
                    colors.onSurface.copy(alpha = 0.04f)
                )
            ),
            shape = RoundedCornerShape(16.dp)
        )

    GlassDialogButton(
        onClick = onClick,
        modifier = buttonModifier,
        enabled = enabled,
        role = role,
        colors = buttonColors.copy(
            backgroundColor = colors.onSurface.copy(alpha = if (active == false) 0.05f else 0.11f),
            pressedBackgroundColor = colors.onSurface.copy(alpha = 0.05f),
            textColor = when {
                destructive -> colors.error
                style == ActionButtonStyle.Accent -> colors.primary
                else -> colors.onSurface
            }
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // The icon has no content description because the text labels the button. The 6dp end
        // padding separates it from the text.
        if (icon != null) {
            Icon(
                painter = icon,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 6.dp)
                    .size(18.dp)
            )
        }
        Text(
            text = text,
            textAlign = TextAlign.Center,
            style = MiuixTheme.textStyles.button
        )
    }
}

@Composable
fun Modifier.glassInlineControl(selected: Boolean = false): Modifier {
    val colors = MiuixTheme.colorScheme
    val shape = RoundedCornerShape(12.dp)
    // Clipping comes first so the gradient fill is cut to the 12dp corners, and the border uses
    // the same shape. Selection raises the fill's top from 9% to 17% and the border from 7% to
    // 20%, while the fill's bottom stays at 4%.
    return this
        .clip(shape)
        .background(
            Brush.verticalGradient(
                listOf(
                    colors.onSurface.copy(alpha = if (selected) 0.17f else 0.09f),
                    colors.onSurface.copy(alpha = 0.04f)
                )
            )
        )
        .border(
            width = 1.dp,
            color = colors.onSurface.copy(alpha = if (selected) 0.2f else 0.07f),
            shape = shape
        )
}
