/*
 * Wraps saveAndExit in a no-argument () -> Unit, so each invoke passes it the automation, both
 * callbacks and the blocks state given at construction.
 */
package com.allevo.hypermodes.ui

import androidx.compose.runtime.MutableState
import com.allevo.hypermodes.automation.AutomationBlock
import com.allevo.hypermodes.automation.SavedAutomation

internal class SaveAndExitAction(
    private val automation: SavedAutomation,
    private val onSave: (List<AutomationBlock>) -> Boolean,
    private val onBack: () -> Unit,
    private val blocks: MutableState<List<AutomationBlock>>
) : () -> Unit {
    override fun invoke() = saveAndExit(automation, onSave, onBack, blocks)
}
