/*
 * Zero-argument callback that reports an automation pick to onPick as kind "automation", with the
 * automation's id and its name.
 */
package com.allevo.hypermodes.ui

import com.allevo.hypermodes.automation.SavedAutomation

private class AutomationPickAction(
    private val onPick: (String, String, String) -> Unit,
    private val automation: SavedAutomation,
) : () -> Unit {
    override fun invoke() {
        onPick("automation", automation.id, automation.name)
    }
}
