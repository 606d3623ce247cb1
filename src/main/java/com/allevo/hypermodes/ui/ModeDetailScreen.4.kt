package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeTrigger
import com.allevo.hypermodes.ui.components.GlassBackButton
import com.allevo.hypermodes.ui.components.GlassOverflowButton
import com.allevo.hypermodes.ui.components.GlassOverflowMenu
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.glass.GlassPopupAnchor
import top.yukonga.miuix.kmp.glass.GlassPopupItem
import top.yukonga.miuix.kmp.glass.GlassTopAppBar

// ModeDetailScreen helpers: the trigger-draft handlers, the top bar and the page
// content with its overflow menu.
// Members used here but declared elsewhere in this file:
//   fun currentMode(state: MutableState<Mode>): Mode
//   fun saveModeChange(onModeSaved: (Mode) -> Boolean, state: MutableState<Mode>, mode: Mode): Boolean
//   fun setMenuOpen(state: MutableState<Boolean>, value: Boolean)
//   fun isMenuOpen(state: MutableState<Boolean>): Boolean
//   fun setDeleteConfirmOpen(state: MutableState<Boolean>, value: Boolean)

private fun returnToCompoundDraft(
    draft: CompoundTriggerDraft?,
    onResult: (Boolean) -> Unit,
) {
    // With no draft there is nothing to return to, so onResult is never called.
    draft ?: return
    onResult(true)
}

private fun addTrigger(
    draft: CompoundTriggerDraft?,
    onDraftUpdated: (CompoundTriggerDraft) -> Unit,
    onDraftClosed: (Boolean) -> Unit,
    mode: MutableState<Mode>,
    onModeSaved: (Mode) -> Boolean,
    trigger: ModeTrigger,
) {
    // While a compound draft is open, the trigger joins the draft and the mode is left unsaved;
    // the draft then closes with true.
    if (draft != null) {
        onDraftUpdated(draft.adding(listOf(trigger)))
        onDraftClosed(true)
        return
    }
    val updated = currentMode(mode).withStandaloneTriggers(listOf(trigger))
    // Only save when a new instance was produced.
    if (updated !== currentMode(mode)) saveModeChange(onModeSaved, mode, updated)
}

@Composable
private fun detailTopBar(
    title: String,
    scrollBehavior: ScrollBehavior,
    onBack: () -> Unit,
    menuAnchor: GlassPopupAnchor,
    menuOpen: MutableState<Boolean>,
) {
    val backdrop = LocalPageBackdrop.current
    GlassTopAppBar(
        title = title,
        blurEnabled = true,
        backdrop = backdrop,
        scrollBehavior = scrollBehavior,
        navigationIcon = { GlassBackButton(onBack) },
        actions = {
            GlassOverflowButton(menuAnchor, remember { { setMenuOpen(menuOpen, true) } })
        },
    )
}

@Composable
private fun BoxScope.detailPageContent(
    menuAnchor: GlassPopupAnchor,
    menuOpen: MutableState<Boolean>,
    onRenamed: (Mode) -> Unit,
    mode: MutableState<Mode>,
    deleteConfirmOpen: MutableState<Boolean>,
) {
    // The dismiss lambda is remembered once, so it always closes the first menuOpen it saw.
    GlassOverflowMenu(
        menuAnchor,
        isMenuOpen(menuOpen),
        remember { { setMenuOpen(menuOpen, false) } },
    ) {
        // Keyed on onRenamed and mode so a new callback or state gets a fresh lambda; the mode is
        // read at click time, not at composition.
        GlassPopupItem(
            stringResource(R.string.rename),
            remember(onRenamed, mode) {
                {
                    setMenuOpen(menuOpen, false)
                    onRenamed(currentMode(mode))
                }
            },
        )
        // Unkeyed remember keeps the menuOpen and deleteConfirmOpen from the first composition.
        GlassPopupItem(
            stringResource(R.string.delete),
            remember {
                {
                    // The menu closes before the delete confirmation opens.
                    setMenuOpen(menuOpen, false)
                    setDeleteConfirmOpen(deleteConfirmOpen, true)
                }
            },
        )
    }
}
