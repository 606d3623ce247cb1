/*
 * Provides reusable composable lambdas for an intent-trigger list: a localized add icon, the
 * trigger-intent explanation text (either bare or wrapped in a padded full-width card), and the
 * imported-intents heading. Each is a top-level val, so one lambda instance is created and reused
 * on every recomposition. The lambdas with a LazyItemScope receiver must be invoked as lazy list
 * items. The ColumnScope one needs a column receiver such as a card's content slot.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.symbol.Add
import top.yukonga.miuix.kmp.symbol.toImageVector
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * The content description is read from string resources, so accessibility services announce a
 * localized add label.
 */
internal val addIcon: @Composable () -> Unit = {
    Icon(
        imageVector = MiuixIcons.Symbol.Add.toImageVector(),
        contentDescription = stringResource(R.string.add),
    )
}

/**
 * This uses the same text, padding, colour and style as the Text inside intentCardItem; changing
 * one without the other makes the two render differently.
 */
internal val cardContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = stringResource(R.string.trigger_intent_desc),
        modifier = Modifier.padding(16.dp),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        style = MiuixTheme.textStyles.body2,
    )
}

/**
 * The vertical 8.dp padding separates the card from neighbouring list items, while fillMaxWidth
 * stretches it to the list's width.
 */
internal val intentCardItem: @Composable LazyItemScope.() -> Unit = {
    Card(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 8.dp)) {
        Text(
            text = stringResource(R.string.trigger_intent_desc),
            modifier = Modifier.padding(16.dp),
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            style = MiuixTheme.textStyles.body2,
        )
    }
}

/**
 * Unlike the description text, no colour is set here, so the heading takes Text's default colour
 * with the larger title2 style.
 */
internal val importedIntentsTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.imported_intents_title),
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        style = MiuixTheme.textStyles.title2,
    )
}
