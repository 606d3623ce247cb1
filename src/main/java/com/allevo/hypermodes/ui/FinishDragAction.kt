/*
 * Wraps finishDrag in a no-argument () -> Unit, so each invoke calls it with the drag controller
 * and the three states given at construction.
 */
package com.allevo.hypermodes.ui

import androidx.compose.runtime.MutableState
import com.allevo.hypermodes.automation.AutomationBlock

internal class FinishDragAction(
    private val dragController: DragController,
    private val pendingIntent: MutableState<AutomationBlock?>,
    private val pendingIntentSource: MutableState<String?>,
    private val blocks: MutableState<List<AutomationBlock>>
) : () -> Unit {
    override fun invoke() = finishDrag(dragController, pendingIntent, pendingIntentSource, blocks)
}
