package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.WallpaperSet
import com.allevo.hypermodes.ui.components.GlassActionButton
import kotlin.Pair
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme

// Setters for the screen's state holders.
private fun setSelectedMode(state: MutableState<Mode>, mode: Mode) {
    state.value = mode
}

private fun setWallpaperSet(state: MutableState<WallpaperSet?>, set: WallpaperSet) {
    state.value = set
}

private fun setOtherWallpaperSet(state: MutableState<WallpaperSet?>, set: WallpaperSet) {
    state.value = set
}

private fun setText(state: MutableState<String?>, text: String) {
    state.value = text
}

private fun setIntValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPairValue(state: MutableState<Pair<Int, Int>?>, value: Pair<Int, Int>) {
    state.value = value
}

@Composable
private fun DeleteModeDialogBody(
    modeName: String,
    onDelete: (Mode) -> Unit,
    selectedMode: MutableState<Mode>,
    showDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .padding(5.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(id = R.string.delete_mode_title),
            modifier = Modifier.padding(bottom = 12.dp),
            textAlign = TextAlign.Center,
            style = MiuixTheme.textStyles.title3
        )
        // The displayed name comes from modeName and is not read from selectedMode.
        Text(
            text = stringResource(id = R.string.delete_mode_confirm, modeName),
            modifier = Modifier.padding(bottom = 20.dp),
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
            textAlign = TextAlign.Center,
            style = MiuixTheme.textStyles.body1.copy(fontWeight = FontWeight.Medium)
        )
        // Both buttons use weight(1f), so they split the width left after the 12dp gap equally.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel only hides the dialog; the selected mode is left unchanged.
            TextButton(
                text = stringResource(id = R.string.cancel),
                onClick = { showDialog.value = false },
                modifier = Modifier.weight(1f)
            )
            // Keyed on onDelete and selectedMode, so the same lambda is reused across
            // recompositions until either changes. It reads selectedMode.value at click time, so
            // the mode deleted is whichever is selected when the button is tapped.
            val confirmAction = remember(onDelete, selectedMode) {
                {
                    // The dialog is hidden before onDelete runs, so it is already closed even if
                    // onDelete throws.
                    showDialog.value = false
                    onDelete(selectedMode.value)
                    Unit
                }
            }
            GlassActionButton(
                text = stringResource(id = R.string.delete),
                onClick = confirmAction,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
