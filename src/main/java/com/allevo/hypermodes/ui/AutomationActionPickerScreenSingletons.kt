/*
 * Holds two identical 12dp vertical spacers as lazy-list item lambdas, created once in an object
 * so the same instances are reused across compositions.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object AutomationActionPickerScreenSingletons {

    internal val spacer12A: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(12.dp))
    }

    /**
     * Same content as spacer12A, but a separate instance.
     */
    internal val spacer12B: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(12.dp))
    }
}
