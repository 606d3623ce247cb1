/*
 * Supplies the bedtime intro list with a header and a fixed 24dp gap, both as composable lambdas
 * on LazyItemScope. The header stacks a large escaped character over a centred subtitle. Because
 * they are internal vars, code in the module can replace either one.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.unit.sp

import com.allevo.hypermodes.R

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** @suppress */
@Suppress("ktlint", "detekt", "FunctionName", "MaxLineLength")
object BedtimeIntroScreenSingletons {
    internal var introHeader: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.fillMaxWidth().padding(top = 48.dp, bottom = 32.dp), Arrangement.Top, Alignment.CenterHorizontally) {
            Text("\uD83C\uDF19", fontSize = 96.sp)
            Spacer(Modifier.height(32.dp))
            // The 32dp horizontal padding narrows the subtitle so that long text wraps centred
            // beneath the character instead of reaching the screen edges.
            Text(stringResource(R.string.intro_subtitle), Modifier.padding(horizontal = 32.dp), color = MiuixTheme.colorScheme.onSurfaceVariantSummary, textAlign = TextAlign.Center, style = MiuixTheme.textStyles.body1)
        }
    }
    internal var spacer24: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
