/*
 * Holds two composable lambdas that draw fixed pieces of lazy layouts. One is an empty-state
 * description for a grid item, and the other is a centred icon-chooser heading for a list item.
 * Both read their text from string resources and style it with the Miuix theme. Because they are
 * internal vars, code in the module can replace either one.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.allevo.hypermodes.R

import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** @suppress */
@Suppress("ktlint", "detekt", "FunctionName", "MaxLineLength")
object AutomationsScreenSingletons {
    /**
     * The LazyGridItemScope receiver means this can only run inside a lazy grid item, never in a
     * plain list.
     */
    internal var emptyDescription: @Composable LazyGridItemScope.() -> Unit = {
        Text(stringResource(R.string.automations_empty_desc), Modifier.padding(horizontal = 12.dp, vertical = 12.dp), color = MiuixTheme.colorScheme.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2)
    }
    internal var chooseIconTitle: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth(), Alignment.Center) {
            // A zero insideMargin removes the title's inner margin, so the 12dp bottom padding is
            // its only spacing, and the full-width Box centres it.
            SmallTitle(stringResource(R.string.choose_icon), Modifier.padding(bottom = 12.dp), insideMargin = PaddingValues(0.dp))
        }
    }
}
