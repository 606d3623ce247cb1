/*
 * Builds a glass-style overflow button and the popup menu it opens, linked by one GlassPopupAnchor
 * that the caller creates and passes to both. The caller owns the visibility flag: the button only
 * reports clicks through onClick, and the menu shows while show is true and reports dismissal
 * through onDismiss, so the caller must set the flag both ways.
 */
package com.allevo.hypermodes.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.glass.GlassIconButton
import top.yukonga.miuix.kmp.glass.GlassPopupAnchor
import top.yukonga.miuix.kmp.glass.GlassTopAppBarDefaults
import top.yukonga.miuix.kmp.glass.GlassTransformPopup
import top.yukonga.miuix.kmp.glass.glassPopupAnchor
import top.yukonga.miuix.kmp.glass.glassPopupAnchorContent
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.symbol.More
import top.yukonga.miuix.kmp.symbol.rememberSymbolPainter

@Composable
fun GlassOverflowButton(
    anchor: GlassPopupAnchor,
    onClick: () -> Unit,
) {
    GlassIconButton(
        onClick = onClick,
        modifier = Modifier.glassPopupAnchor(
            anchor,
            GlassTopAppBarDefaults.buttonSize / 2,
            true,
        ),
    ) {
        Icon(
            painter = rememberSymbolPainter(MiuixIcons.Symbol.More),
            contentDescription = stringResource(id = R.string.more_settings),
            modifier = Modifier
                .size(28.dp)
                .glassPopupAnchorContent(anchor),
        )
    }
}

@Composable
fun BoxScope.GlassOverflowMenu(
    anchor: GlassPopupAnchor,
    show: Boolean,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The BoxScope receiver means this must be called inside a Box; the backdrop is read from
    // LocalPageBackdrop at composition.
    GlassTransformPopup(
        show = show,
        onDismiss = onDismiss,
        anchor = anchor,
        backdrop = LocalPageBackdrop.current,
        {
            // Repeats the button's More icon at the same 28 dp, without a content description.
            Icon(
                painter = rememberSymbolPainter(MiuixIcons.Symbol.More),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
            )
        },
        content = content,
    )
}
