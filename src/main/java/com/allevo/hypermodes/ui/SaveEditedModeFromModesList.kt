/*
 * A (Mode) -> Boolean that holds the shared mode list, context and editing state and passes each
 * new mode to saveEditedMode, returning its result.
 */
package com.allevo.hypermodes.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.allevo.hypermodes.data.Mode

/**
 * 保存编辑模式（引用 saveEditedMode）
 */
internal class SaveEditedModeFromModesList(
    private val modes: MutableState<List<Mode>>,
    private val context: Context,
    private val editingMode: MutableState<Mode?>,
) : (Mode) -> Boolean {
    override fun invoke(newMode: Mode): Boolean =
        saveEditedMode(modes, context, editingMode, newMode)
}
