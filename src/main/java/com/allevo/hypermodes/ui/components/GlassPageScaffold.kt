/*
 * Builds a page layout around two blur backdrops so that glass-style bars and overlays can sample
 * what lies beneath them. GlassPageScaffold captures the page body into one backdrop and the whole
 * scaffold into another, then passes them down through LocalPageBackdrop. The top bar, bottom bar
 * and floating button get the body-only backdrop, while the overlay and page content get the
 * whole-scaffold one. A glass back button and a helper that flips a modifier horizontally in
 * right-to-left layouts complete the set.
 */
package com.allevo.hypermodes.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.allevo.hypermodes.R
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.blur.Backdrop
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.blur.rememberLayerBackdrop
import top.yukonga.miuix.kmp.glass.GlassIconButton
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Null by default, so any composable read outside GlassPageScaffold gets no backdrop and must cope
 * with null.
 */
val LocalPageBackdrop = staticCompositionLocalOf<Backdrop?> { null }

@Composable
fun GlassPageScaffold(
    topBar: @Composable () -> Unit,
    bottomBar: @Composable () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    overlay: @Composable BoxScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // Both backdrops use the surface color as their background. The content one captures only the
    // page body, and the main one captures the whole Scaffold, bars included.
    val contentBackdrop = rememberLayerBackdrop(backgroundColor = MiuixTheme.colorScheme.surface)
    val mainBackdrop = rememberLayerBackdrop(backgroundColor = MiuixTheme.colorScheme.surface)

    // The overlay sees the whole scaffold; the bars see only the page content.
    CompositionLocalProvider(LocalPageBackdrop provides mainBackdrop) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Scaffold(
                modifier = Modifier.layerBackdrop(mainBackdrop),
                topBar = {
                    CompositionLocalProvider(LocalPageBackdrop provides contentBackdrop) {
                        topBar()
                    }
                },
                bottomBar = {
                    CompositionLocalProvider(LocalPageBackdrop provides contentBackdrop) {
                        bottomBar()
                    }
                },
                floatingActionButton = {
                    CompositionLocalProvider(LocalPageBackdrop provides contentBackdrop) {
                        floatingActionButton()
                    }
                },
            ) { paddingValues ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .layerBackdrop(contentBackdrop),
                    contentAlignment = Alignment.TopStart,
                ) {
                    content(paddingValues)
                }
            }

            // It is composed after the Scaffold in the Box, so it draws on top and reads
            // mainBackdrop, which covers the bars too.
            overlay()
        }
    }
}

@Composable
fun GlassBackButton(onClick: () -> Unit) {
    GlassIconButton(onClick = onClick) {
        // The AutoMirrored icon flips itself in right-to-left layouts, so it needs no mirrorInRtl.
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = stringResource(R.string.back),
            tint = MiuixTheme.colorScheme.onBackground,
        )
    }
}

@Composable
internal fun mirrorInRtl(modifier: Modifier): Modifier {
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    return if (isRtl) {
        // A negative scaleX mirrors only the drawing about the layer's center. The element's size
        // and place in layout stay unchanged.
        modifier.graphicsLayer { scaleX = -1f }
    } else {
        modifier
    }
}
