/*
 * Renders one saved-automation row in a lazy list, showing its name and description and marking it
 * selected when selectedTarget equals "automation:<id>".
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.allevo.hypermodes.automation.SavedAutomation

private class AiKeyAutomationItemContent(
    private val items: List<Any?>,
    private val activity: AiKeyActionPickerActivity,
    private val selectedTarget: String,
    private val onPick: (String, String, @Composable () -> Unit) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Items must be SavedAutomation; another type throws ClassCastException.
        val automation = items[index] as SavedAutomation
        val target = "automation:${automation.id}"
        // The click reports the target, the name and an empty composable; remember rebuilds it
        // only when onPick or automation changes.
        val onClick = remember(onPick, automation) { { onPick(target, automation.name, {}) } }
        activity.PickerRow(
            automation.name,
            automation.description,
            { AutomationIconSlot(automation) },
            selectedTarget == target,
            onClick
        )
    }
}
