/*
 * Holds composable lambdas for a list screen: an add icon, an empty slot, a welcome text and a
 * bottom gap. Each is a top-level value built once, so callers get the same instance every time.
 * The two with a LazyItemScope receiver are meant for lazy list item blocks.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.allevo.hypermodes.R

import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.symbol.Add
import top.yukonga.miuix.kmp.symbol.toImageVector
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * The create_mode string doubles as the content description, so screen readers announce the
 * action. The onSurface tint follows the current theme.
 */
internal val createModeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = MiuixIcons.Symbol.Add.toImageVector(),
            contentDescription = stringResource(R.string.create_mode),
            tint = MiuixTheme.colorScheme.onSurface
        )
    }

// Renders nothing.
internal val emptyContent: @Composable () -> Unit = { }

/**
 * Muted summary color with body2 style.
 */
internal val welcomeDescription: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.welcome_desc),
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 18.dp),
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            style = MiuixTheme.textStyles.body2
        )
    }

/**
 * 12dp gap below the last item.
 */
internal val listBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
