/*
 * Shows a bottom sheet for creating or editing a mode, with a large preview of the chosen icon, a
 * single-line name field, a symbol grid and a Done button. EditModeDialog keeps the draft name and
 * icon in local state. It passes that icon to SymbolChoiceGrid as the selected value and gets
 * picks back through its callback. On Done the draft becomes a copy of the given mode and goes to
 * the caller, whose Boolean answer decides whether the sheet closes. SymbolChoiceGrid is generic
 * over the choice type and knows choices only through their stored string.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeIconMapper
import com.allevo.hypermodes.ui.components.GlassActionButton
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import com.allevo.hypermodes.ui.components.modeSymbols
import com.allevo.hypermodes.ui.components.ModeIcon
import com.allevo.hypermodes.ui.components.glassInlineControl

import top.yukonga.miuix.kmp.glass.GlassBottomSheet
import top.yukonga.miuix.kmp.glass.GlassTextField
import top.yukonga.miuix.kmp.squircle.squircleBackground
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * The caller owns visibility: the sheet follows show and asks to close through onDismiss, which is
 * also called after an accepted onDone. onDone returns true to accept the edited mode; false
 * leaves the sheet open with the draft kept.
 */
@Composable
fun EditModeDialog(
    show: Boolean,
    mode: Mode,
    isNew: Boolean = false,
    onDismiss: () -> Unit,
    onDone: (Mode) -> Boolean,
) {
    val focusManager = LocalFocusManager.current
    // New modes start with an empty field so the placeholder shows; existing modes start from
    // their localized name.
    val modeTitle = if (isNew) "" else localizedModeName(mode)
    // Keyed on show, mode and title, so reopening the sheet or switching modes rebuilds the field
    // from modeTitle and drops unsaved typing, while typing survives recomposition within one open
    // session.
    val nameState = remember(show, mode, modeTitle) { TextFieldState(modeTitle) }
    // Keyed like the name state; a mode with an empty icon starts on the fallback symbol, so the
    // preview and grid always have a value.
    var selectedEmoji by remember(show, mode) {
        mutableStateOf(mode.icon.ifEmpty { "⭐" })
    }
    val pageBackdrop = LocalPageBackdrop.current

    val title = stringResource(if (isNew) R.string.create_mode else R.string.edit_mode)
    GlassBottomSheet(
        onDismissRequest = onDismiss,
        isShow = show,
        backdrop = pageBackdrop,
        title = title,
    ) {
        // The column takes 90% of the sheet height, and the list inside gets weight 1. The list
        // scrolls in the space left over while the Done button stays at the bottom.
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.90f).navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Blank input falls back to the mode's current name: typing "  Work " saves "Work",
            // while typing only spaces saves mode.name. For a new mode that name is also the
            // placeholder shown in the field. The status bar icon is derived from the chosen
            // symbol here at save time, so it matches icon.
            val onDoneClick = {
                val name = nameState.text.toString().trim().ifEmpty { mode.name }
                if (onDone(mode.copy(name = name, icon = selectedEmoji, statusBarIcon = ModeIconMapper.getStatusBarIcon(selectedEmoji)))) {
                    onDismiss()
                }
            }

            val sheetContentPadding = PaddingValues(bottom = 24.dp)
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = sheetContentPadding,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                        Box(
                            modifier = Modifier.size(96.dp).squircleBackground(
                                MiuixTheme.colorScheme.secondaryContainer,
                                48.dp
                            ), contentAlignment = Alignment.Center
                        ) {
                            ModeIcon(value = selectedEmoji, modifier = Modifier.size(46.dp))
                        }
                    }
                }

                item {
                    // When creating, the mode's name serves as a placeholder inside the empty
                    // field rather than as a floating label.
                    val nameLabel = if (isNew) mode.name else stringResource(R.string.mode_name)
                    // The keyboard's Done action only clears focus; saving happens only through
                    // the Done button below.
                    GlassTextField(
                        state = nameState,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                        label = nameLabel,
                        useLabelAsPlaceholder = isNew,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        onKeyboardAction = KeyboardActionHandler { focusManager.clearFocus() },
                        lineLimits = TextFieldLineLimits.SingleLine,
                    )
                }

                item {
                    ModeSymbolPickerSection()
                }

                item {
                    // Selection is compared and stored as each symbol's storedValue, the same
                    // string later written to the mode's icon. Picking a tile therefore updates
                    // the preview above at once.
                    SymbolChoiceGrid(modeSymbols, { it.storedValue }, selectedEmoji, { selectedEmoji = it }) { symbol ->
                        ModeIcon(
                            value = symbol.storedValue,
                            modifier = Modifier.size(26.dp),
                            contentDescription = stringResource(symbol.label),
                            tint = MiuixTheme.colorScheme.onSurface
                        )
                    }
                }
            }

            GlassActionButton(
                text = stringResource(R.string.done),
                onClick = onDoneClick,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 5.dp, vertical = 12.dp),
            )
        }
    }
}

/** Icon tiles, one of them selected, in rows of as many as fit at 56dp each (1 to 5). */
@Composable
internal fun <T> SymbolChoiceGrid(
    choices: List<T>,
    storedValue: (T) -> String,
    selected: String,
    onSelect: (String) -> Unit,
    icon: @Composable (T) -> Unit,
) {
                    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 5.dp)) {
                        // As many icons per row as fit at 56dp each, between 1 and 5
                        val columns = (maxWidth / 56.dp).toInt().coerceIn(1, 5)
                        // Radio-role tiles inside a selectableGroup let accessibility services
                        // treat the grid as one single-choice group.
                        Column(modifier = Modifier.selectableGroup()) {
                            // Rows are consecutive slices of choices: 12 choices at 5 columns give
                            // rows of 5, 5 and 2. An empty list draws no rows.
                            choices.chunked(columns).forEach { rowSymbols ->
                                Row(
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    rowSymbols.forEach { symbol ->
                                        val isSelected = selected == storedValue(symbol)
                                        // Each tile takes an equal share of the row width, and
                                        // aspectRatio then makes it square, so tile height follows
                                        // the column count.
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .padding(4.dp)
                                                .aspectRatio(1f)
                                                .glassInlineControl(isSelected)
                                                .selectable(
                                                    selected = isSelected,
                                                    role = Role.RadioButton
                                                ) {
                                                    // Tapping the already selected tile calls onSelect
                                                    // again with the same value; there is no deselect.
                                                    onSelect(storedValue(symbol))
                                                }, contentAlignment = Alignment.Center
                                        ) {
                                            icon(symbol)
                                        }
                                    }
                                    // Fill the rest of the last row so icons keep their width
                                    repeat(columns - rowSymbols.size) { Spacer(Modifier.weight(1f)) }
                                }
                            }
                        }
                    }
}
