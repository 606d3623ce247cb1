/*
 * Keeps two composable lambdas as object values, so every use gets the same instance: a blank
 * spacer for the end of a lazy list and an empty search bar body.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object AiKeyActionPickerLambdas {
    /**
     * Adds 24 dp of blank space after the last list item.
     */
    val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(24.dp))
    }

    // The search bar shows no expanded content.
    val emptySearchBarContent: @Composable (ColumnScope.() -> Unit) = {
    }
}
