/*
 * Holds composable slot lambdas for lazy-list items and one column slot, each created once when
 * the object initializes and reused on every read. None captures outside values; what they read at
 * call time comes from the Compose context.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** WifiPickerScreen 的 composable lambda 缓存(闭包内无捕获，原样缓存)。 */
internal object WifiPickerScreenSingletons {
    val spacer12: @Composable LazyItemScope.() -> Unit =
        @Composable { Spacer(Modifier.height(12.dp)) }
    /**
     * Takes a ColumnScope receiver and emits nothing, so it fills a content slot without adding
     * layout.
     */
    val searchBarContent: @Composable ColumnScope.() -> Unit =
        @Composable { }
    val progressItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // Padding comes after fillMaxWidth, so the 32 dp inset sits inside the full width and
            // the spinner centers in what remains.
            Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    val noWifiText: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The string and theme values are looked up each time this runs, so locale and theme
            // changes still apply despite the cached lambda.
            Text(
                text = stringResource(R.string.no_wifi_networks),
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                textAlign = TextAlign.Center,
                style = MiuixTheme.textStyles.body2,
            )
        }
    val spacer24: @Composable LazyItemScope.() -> Unit =
        @Composable { Spacer(Modifier.height(24.dp)) }
}
