/*
 * Supplies the automation editor's add icon as a lambda created once in an object; it converts the
 * symbol to an ImageVector and tints it with the current theme's onSurface color.
 */
package com.allevo.hypermodes.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.allevo.hypermodes.R
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.symbol.add
import top.yukonga.miuix.kmp.symbol.toImageVector
import top.yukonga.miuix.kmp.theme.MiuixTheme

object AutomationEditorScreenSingletons {

    // "Add" icon of the automation editor.
    internal val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = MiuixIcons.Symbol.add.toImageVector(),
            contentDescription = stringResource(R.string.add),
            tint = MiuixTheme.colorScheme.onSurface
        )
    }
}
