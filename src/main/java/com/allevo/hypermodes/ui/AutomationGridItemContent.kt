/*
 * Renders the automation card at one grid index and routes its taps into shared Compose state. A
 * run adds the id to the shared running set, executes the blocks in a coroutine, shows a toast
 * with the result, then removes the id. The card's running flag is read from that same set.
 */
package com.allevo.hypermodes.ui

import android.content.Context
import android.content.res.Resources
import android.widget.Toast
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.allevo.hypermodes.R
import com.allevo.hypermodes.automation.AutomationExecutor
import com.allevo.hypermodes.automation.SavedAutomation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AutomationGridItemContent(
    private val items: List<SavedAutomation>,
    private val onEditAutomation: (SavedAutomation) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val executor: AutomationExecutor,
    private val context: Context,
    private val resources: Resources,
    private val runningAutomationIds: MutableState<Set<String>>,
    private val menuAutomation: MutableState<SavedAutomation?>,
    private val showDeleteConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val isRunning = runningAutomationIds.value.contains(item.id)
        AutomationCard(
            automation = item,
            isRunning = isRunning,
            onEdit = { onEditAutomation(item) },
            onDelete = { menuAutomation.value = item; showDeleteConfirm.value = true },
            onRun = {
                // Ignore the tap while this automation is already running
                if (runningAutomationIds.value.contains(item.id)) return@AutomationCard
                runningAutomationIds.value = runningAutomationIds.value + item.id
                coroutineScope.launch {
                    try {
                        val result = executor.execute(item.blocks)
                        // result.message fills the format argument, and success picks which of the
                        // two strings is used.
                        Toast.makeText(
                            context,
                            resources.getString(
                                if (result.success) R.string.automation_result_success
                                else R.string.automation_result_failure,
                                result.message
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    } finally {
                        // This sits in finally so the id is cleared even when execute throws;
                        // otherwise the card would stay marked running and ignore further taps.
                        runningAutomationIds.value = runningAutomationIds.value - item.id
                    }
                }
            }
        )
    }
}
