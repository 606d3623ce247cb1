/*
 * Supplies the composable pieces that the automation action picker dialog's list and search bar
 * plug into: a no-results message, the search and clear icons, and empty expanded content. Each
 * piece is a val on an object, so it is created once and callers get the same lambda instance on
 * every composition. Colors, text styles and strings are read only when a lambda is invoked, so
 * they follow the theme and locale in effect at that point.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.symbol.close1
import top.yukonga.miuix.kmp.icon.symbol.search
import top.yukonga.miuix.kmp.symbol.rememberSymbolPainter
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Shared composable lambdas used by the automation action picker dialog.
 */
object AutomationActionPickerDialogSingletons {

    // Placeholder shown when no block matches the search query.
    internal val noMatchingBlocksText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.automation_no_matching_blocks),
            modifier = Modifier.padding(24.dp),
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            style = MiuixTheme.textStyles.body2
        )
    }

    // Leading search icon of the search bar.
    internal val searchIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier.padding(
                start = 12.dp,
                end = 5.dp
            ),
            contentAlignment = Alignment.Center
        ) {
            // The contentDescription is null, so accessibility services skip this icon, while the
            // clear icon below carries a label. With the surrounding padding, the slot is 12 + 17
            // + 5 = 34dp wide.
            Icon(
                painter = rememberSymbolPainter(MiuixIcons.Symbol.search),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = MiuixTheme.colorScheme.onSurfaceVariantSummary
            )
        }
    }

    // Clear-search icon of the search bar.
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            painter = rememberSymbolPainter(MiuixIcons.Symbol.close1),
            contentDescription = stringResource(R.string.automation_clear_search),
            modifier = Modifier.size(16.dp),
            tint = MiuixTheme.colorScheme.onSurfaceVariantSummary
        )
    }

    // Empty expanded content of the search bar.
    internal val emptySearchBarContent: @Composable ColumnScope.() -> Unit = {}
}
