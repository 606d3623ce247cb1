/*
 * Holds the Bluetooth picker's fixed pieces of composable content as vals of one object, so each
 * lambda is created once and the same instance is reused wherever it is passed. Most take a
 * LazyItemScope receiver, fitting lazy list item slots, while the search bar content takes a
 * ColumnScope receiver.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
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

internal object BluetoothPickerScreenSingletons {
    // Search bar content is intentionally empty
    val searchBarContent: @Composable ColumnScope.() -> Unit = {
    }

    /**
     * Empty-state row showing the localized no-devices message, centered across the full width
     * with 32 dp of padding on every side.
     */
    val noDevicesText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.no_bluetooth_devices),
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            textAlign = TextAlign.Center,
            style = MiuixTheme.textStyles.body2
        )
    }

    /**
     * Loading row that uses the same full width and 32 dp padding as the empty-state text, with
     * the indicator centered in the box.
     */
    val progressItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    }

    val spacer12: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    val spacer24: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
