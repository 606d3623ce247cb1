/*
 * Wraps AutomationStore.load as a suspending callable bound to one Context, returning the saved
 * automations.
 */
package com.allevo.hypermodes.ui

import android.content.Context
import com.allevo.hypermodes.automation.AutomationStore
import com.allevo.hypermodes.automation.SavedAutomation

class LoadAutomations(private val context: Context) {
    suspend operator fun invoke(): List<SavedAutomation> = AutomationStore.load(context)
}
