/*
 * Renders one app row in a lazy list, marking it selected when selectedTarget equals its
 * "app:<packageName>" target.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class AiKeyAppItemContent(
    private val items: List<Any?>,
    private val activity: AiKeyActionPickerActivity,
    private val selectedTarget: String,
    private val onPick: (String, String, @Composable () -> Unit) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be an AppEntry; any other type throws ClassCastException.
        val entry = items[index] as AiKeyActionPickerActivity.AppEntry
        val target = "app:${entry.packageName}"
        // Remembered per onPick and entry, so recompositions reuse the same click lambda.
        val onClick = remember(onPick, entry) { { onPick(target, entry.label, {}) } }
        activity.PickerRow(
            entry.label,
            entry.packageName,
            { AppIconSlot(entry) },
            selectedTarget == target,
            onClick
        )
    }
}
