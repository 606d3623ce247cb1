/*
 * Keeps spacer lambdas for lazy-list items as fields of one object, so every read returns the
 * instance created when the object was first initialized.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** RepeatScreen 的 composable lambda 缓存(闭包内无捕获，原样缓存)。 */
internal object RepeatScreenSingletons {
    val spacer12A: @Composable LazyItemScope.() -> Unit =
        @Composable { Spacer(Modifier.height(12.dp)) }
    val spacer24A: @Composable LazyItemScope.() -> Unit =
        @Composable { Spacer(Modifier.height(24.dp)) }
    /**
     * Same 12 dp output as spacer12A, but a separate lambda object, so the two are not
     * reference-equal.
     */
    val spacer12B: @Composable LazyItemScope.() -> Unit =
        @Composable { Spacer(Modifier.height(12.dp)) }
    val spacer24B: @Composable LazyItemScope.() -> Unit =
        @Composable { Spacer(Modifier.height(24.dp)) }
}
