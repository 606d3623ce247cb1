/*
 * Holds a lazy-list item lambda that draws the centred icon-choice title, plus a composable
 * extension that only invokes it. Both run inside a LazyItemScope, so they must be emitted as an
 * item of a lazy list.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import top.yukonga.miuix.kmp.basic.SmallTitle

/**
 * Being a top-level val, one lambda instance is shared by every call. The Box spans the full item
 * width so that its centre alignment places the title in the middle.
 */
internal val chooseIconItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The title's inner margin is zeroed, leaving the 12.dp bottom padding to set the gap
        // below it.
        SmallTitle(
            text = stringResource(R.string.choose_icon),
            modifier = Modifier.padding(bottom = 12.dp),
            insideMargin = PaddingValues(0.dp),
        )
    }
}

/**
 * The centred "choose icon" header above the symbol grid of EditModeDialog.
 */
@Composable
fun LazyItemScope.ModeSymbolPickerSection() = chooseIconItem()
