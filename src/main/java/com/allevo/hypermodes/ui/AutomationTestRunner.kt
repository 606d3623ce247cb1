/*
 * Runs the editor's current blocks once through the executor and reports the outcome in a short
 * toast. The result's message is placed in a success or failure string. Any other exception is
 * logged and shown as a generic error. The finally block resets isExecuting whether the run
 * completes, fails or is cancelled.
 */
package com.allevo.hypermodes.ui

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.allevo.hypermodes.R
import com.allevo.hypermodes.automation.AutomationBlock
import com.allevo.hypermodes.automation.AutomationExecutor
import kotlinx.coroutines.CancellationException

internal suspend fun runAutomationTest(
    executor: AutomationExecutor,
    context: Context,
    resources: Resources,
    blocks: MutableState<List<AutomationBlock>>,
    isExecuting: MutableState<Boolean>
) {
    try {
        // The list is read once here, so later replacements of blocks.value don't affect this run.
        val result = executor.execute(blocks.value)
        val msg = if (result.success) {
            resources.getString(R.string.automation_result_success, result.message)
        } else {
            resources.getString(R.string.automation_result_failure, result.message)
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    } catch (e: CancellationException) {
        // A cancelled caller (the editor left) is no failure: no toast, and the cancellation goes on.
        throw e
    } catch (e: Exception) {
        Log.e("AutomationEditor", "Automation test failed", e)
        Toast.makeText(context, resources.getString(R.string.execution_error), Toast.LENGTH_SHORT).show()
    } finally {
        isExecuting.value = false
    }
}
